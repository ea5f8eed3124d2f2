/*
 * Lets a page's file input pick files. onShowFileChooser keeps the page's callback and starts a
 * chooser for a result with FILE_CHOOSER_REQUEST_CODE. The activity then passes the returned
 * Intent to handleFileChooserResult, which answers that callback once and drops it. Only one
 * callback is held at a time.
 */
package com.jalnolor.mafiaway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens a chooser for the page's file inputs. The activity hands the chooser's result back
 * through handleFileChooserResult.
 */
class CustomWebChromeClient(private val activity: Activity) : WebChromeClient() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        this.filePathCallback = filePathCallback
        // With no params, as when the tests pass null, any openable file type is offered.
        val intent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE)
        return true
    }

    fun handleFileChooserResult(data: Intent?) {
        val clipData = data?.clipData
        val uris = when {
            // Several picked files come as clip data, one URI per item. A single pick comes in
            // data.data. No data, as on a cancel, gives null.
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            data?.data != null -> arrayOf(data.data!!)
            else -> null
        }
        filePathCallback?.onReceiveValue(uris)
        // Cleared so that a later result cannot reach a callback that has already been answered.
        filePathCallback = null
    }

    companion object {
        const val FILE_CHOOSER_REQUEST_CODE = 1001
    }
}
