/*
 * A launch screen that initialises the application, then after a 1000 ms delayed message opens the
 * main screen if a user is logged in, or the login screen otherwise. On first launch only, it also
 * stacks a welcome screen on top. It then finishes itself so the back button does not return to
 * it.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.lorleren.component.BaseActivity;

public class SplashActivity extends BaseActivity
{
    public static String TAG = "SplashActivity";
    private int MIN_TIME_GAP = 1000;
    private final int HANDLER_KEY_FINISH = 0x02;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_main);
        applicationInit();
    }

    @Override
    public String getTag()
    {
        return TAG;
    }

    @Override
    public void handlerFunction(Message msg)
    {
        switch (msg.what)
        {
        case HANDLER_KEY_FINISH:
            // Reuses the launching intent, so any extras it carries are passed on to the next
            // screen.
            Intent intent = getIntent();
            if (application.getLoginUser() != null)
            {
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
            }
            else
            {
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
            }
            // show the welcome screen only on first launch
            if (application.getDataFromPref("PREF_FIRSTENTER_SPLASH", true))
            {
                application.saveData2Pref("PREF_FIRSTENTER_SPLASH", false);
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                startActivity(welcomeIntent);
            }
            finish();
            break;
        }
    }

    public void applicationInit()
    {
        StockApplication stockApplication = (StockApplication) getApplication();
        stockApplication.initApplication();
        // initApplication runs synchronously first, so routing happens 1000 ms after it returns.
        handler.sendEmptyMessageDelayed(HANDLER_KEY_FINISH, MIN_TIME_GAP);
    }
}
