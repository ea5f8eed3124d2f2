package com.jalnolor.mafiaway.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnolor.mafiaway.MainApplication;
import com.jalnolor.mafiaway.R;
import com.jalnolor.mafiaway.model.MenuLijstJSON;
import com.jalnolor.mafiaway.task.MenuTask;
import com.jalnolor.mafiaway.util.AppStatus;

import java.lang.reflect.Type;

/**
 * Splash screen. When online it starts two menu downloads and parses each result into
 * MainApplication; offline it shows the error dialog. Once the left menu is handled and the
 * splash delay runs out, it opens MainActivity unless the screen is finishing.
 */
public class SplashActivity extends Activity {

  private static final String TAG = "SplashActivity";

  protected boolean _active = true; // flag, if true, thread loads
  protected int _splashTime = 2000; // time to display the splash screen in ms
  private Animation animationFadeIn; // animation

  private MenuTask menuTask; // menu task (json data)
  private MenuTask menuTask2;
  private String menuDataObject; // menu data object (json data)
  private String menuDataObject2;

  // thread for splash, splash time = 2000ms
  private Thread splashThread = new Thread() {
    @Override
    public void run() {
      // Time counts only while _active is set. With the defaults the loop ends after 20 sleeps of
      // 100 ms, about 2000 ms.
      int waited = 0; // count variable
      try {
        // while thread is busy or time is not finished
        while (_active && (waited < _splashTime)) {
          sleep(100);
          if (_active) {
            waited += 100;
          }
        }
      } catch (InterruptedException e) {
      } finally { // after thread is finished
        // This runs in finally so MainActivity still opens when the sleep is interrupted.
        sendMessageDone(9);
      }
    }
  };

  /**
   * Created during construction on the main thread, so handleMessage runs there. Code 3 means the
   * left menu arrived, 4 the right menu, and 9 that the splash is done. Any other code shows the
   * error dialog.
   */
  private Handler handler = new Handler() {
    // handle messages from task and thread
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 3: // success, only when Json has been downloaded and menu content has been
        // fetched
        if (!isFinishing())
          refreshMenuData(true);
        break;
      case 4: // success
        if (!isFinishing()) {
          refreshMenuData(false);
        }
        break;
      case 9: // start main when thread is finished
        if (!isFinishing())
          loadMain();
        break;
      default: // error
        handleError();
        removeDialog(0);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    RelativeLayout splash = findViewById(R.id.splash);
    animationFadeIn = AnimationUtils.loadAnimation(SplashActivity.this,
        R.anim.fade_in);
    splash.startAnimation(animationFadeIn);

  }

  @Override
  public void onStart() {
    super.onStart();

    // get menu data from Json file
    if (AppStatus.getInstance(this).isOnline(this)) {

      getMenuData("menu1.json", "", true);
      getMenuData("menu2.json", "", false);
    } else {
      handleError();
    }

  }

  @Override
  public void onStop() {
    super.onStop();
  }

  private void loadMain() {
    Intent i = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(i);
    overridePendingTransition(R.anim.fade_in, R.anim.nothing);

    finish();
  }

  private void startThread(boolean left) {
    if (left) {
      // A Thread may be started only once. This keeps a repeated left-menu result from starting it
      // again while it still runs.
      if (!splashThread.isAlive()) {
        splashThread.start();
      }
    }
  }

  private void getMenuData(String url, String prefixUrl, boolean left) {
    if (left) {
      menuTask = new MenuTask(this, handler);
      try {
        menuTask.setPrefixUrl(prefixUrl);
        menuTask.setData(url);
        menuTask.getData(left);
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage());
      }
    } else {
      menuTask2 = new MenuTask(this, handler);
      try {
        menuTask2.setPrefixUrl(prefixUrl);
        menuTask2.setData(url);
        menuTask2.getData(left);
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  // refresh menu content, called by task
  public void refreshMenuData(boolean left) {
    MenuTask task = left ? menuTask : menuTask2;
    if (task != null && task.getDataObject() != null) { // check on data
      if (left) {
        menuDataObject = menuTask.getDataObject();
      } else {
        menuDataObject2 = menuTask2.getDataObject();
      }
      Log.i(TAG, "menu data : \n\n" + menuDataObject + "\n\n");

      try {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures MenuLijstJSON as the Gson target type.
        Type collectionType = new TypeToken<MenuLijstJSON>() {
        }.getType(); // ! model (MenuLijstJSON)
        if (left) { // based on json, put data in menu class
          MainApplication.menuLijst = gson.fromJson(menuDataObject, collectionType);
        } else {
          MainApplication.menuLijstRight = gson.fromJson(menuDataObject2, collectionType);
        }
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      } finally {
        // This is in finally so a parse failure still leaves a menu. buildMenu fills in whichever
        // list is still null.
        if (left) {
          if (MainApplication.menuLijst == null) { // if MenuLijstJSON empty
            MainApplication.instance.buildMenu(true);
          }
        } else {
          if (MainApplication.menuLijstRight == null) { // if MenuLijstJSON empty
            MainApplication.instance.buildMenu(false);
          }
        }
      }
      // Only the left-menu result starts the splash countdown. The right-menu result never does.
      startThread(left);
    } else {
      handleError(); // data is null, data error
    }
  }

  // error handling
  private void handleError() {
    new AlertDialog.Builder(this)
        .setTitle(getText(R.string.app_name))
        .setMessage("Er is een fout opgetreden.")
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                finish();
              }
            }).show();
  }

  // after thread is finished, send message to handler which will start main
  // activity
  public void sendMessageDone(int code) {
    Message msg = new Message();
    // Codes must match the handler's switch, where 9 opens MainActivity. The handler never reads
    // obj.
    msg.what = code;
    msg.obj = "retrieve";
    handler.sendMessage(msg);
  }

}
