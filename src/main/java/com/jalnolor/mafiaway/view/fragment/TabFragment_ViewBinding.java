/*
 * Sets the TabFragment fields to the views with ids webview and progress_bar_big on construction.
 * unbind later sets both fields back to null.
 */
package com.jalnolor.mafiaway.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalnolor.mafiaway.R;

public class TabFragment_ViewBinding implements Unbinder {
  private TabFragment target;

  public TabFragment_ViewBinding(TabFragment target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    target.bigProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_big, "field 'bigProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TabFragment target = this.target;
    // The target reference is cleared by the first unbind, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.bigProgressBar = null;
  }
}
