/*
 * Hosts the login screen, where a PrimaryPageSwitcher switches between two sign-in pages under the
 * control of the title bar's right text. The screen opens on the region page. Each tap on the
 * right text flips the page and relabels the text, and a flip back to the region page also logs an
 * exposure event. The time between onResume and onPause is logged in whole seconds. While alive,
 * the activity observes AccountObservable and finishes half a second after any notification; it
 * also forwards activity results to the Google and Facebook login helpers.
 */
package com.pelnemex.account.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelnemex.log.LogClient;
import com.pelnemex.account.R;
import com.pelnemex.account.log.LogEvent;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.PrimaryPageSwitcher;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;
import com.pelnemex.auth.sdk.FacebookLogin;
import com.pelnemex.auth.sdk.GoogleLogin;
import com.pelnemex.common.MainHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 登录界面
 */
public class AccountLoginActivity extends AppCompatActivity {
    private PrimaryPageSwitcher presenter;
    /**
     * Wall-clock time of the last onResume; onPause subtracts it to get the visit length.
     */
    private long resumeTime;

    public PrimaryPageSwitcher getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        // Created before initView, which asks it to show the first page.
        presenter = new PrimaryPageSwitcher(getSupportFragmentManager());

        titleBar = TitleBar.create(findViewById(R.id.rl_title_layout));
        initView();

        // A login published while this screen is open closes it; onDestroy removes the observer.
        AccountObservable.getInstance().addObserver(observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both sign-in helpers before the default handling.
        GoogleLogin.getInstance().handleSignInResult(requestCode, data, 100);
        FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Integer division truncates; 2,900 ms between onResume and onPause is reported as "2".
        reportDuration(String.valueOf((System.currentTimeMillis()-resumeTime)/1000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is an inner object that references this activity, so removing it here stops
        // the shared AccountObservable from keeping the activity alive.
        AccountObservable.getInstance().deleteObserver(observer);
    }

    private TitleBar titleBar;

    private void initView() {
        StatusBarHelper.setStatusBar(this, true);
        titleBar.leftIcon.setOnClickListener(backListener);
        titleBar.rightText.setText(R.string.account_login_password);
        titleBar.rightText.setOnClickListener(toggleListener);
        getPresenter().showForRegion();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(this);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * True while the region page is shown; it starts true to match the showForRegion call in
     * initView.
     */
    private boolean pwdlessShown = true;

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch switches the page and sets the right text to name the page the next tap
            // will open.
            if (pwdlessShown) {
                pwdlessShown = false;
                getPresenter().showDefault();
                titleBar.rightText.setText(R.string.account_login_less_password);
            } else {
                pwdlessShown = true;
                getPresenter().showForRegion();
                titleBar.rightText.setText(R.string.account_login_password);
                reportPwdlessLoginPage();
            }
        }
    };

    /**
     * Wraps a single source-page parameter in a LogEvent, serializes it with Gson and writes the
     * JSON to the "LogRecord" logger; reportDuration follows the same steps with a duration
     * parameter.
     */
    private void reportPwdlessLoginPage(){
        List<LogEvent.LogParam> logParams = new ArrayList<>();
        logParams.add(new LogEvent.LogParam("__sourcePage__", "pwdLogin"));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("expose_pwdlessLoginPage");
        logEvent.setParams(logParams);
        String json = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(json);
    }

    private void reportDuration(String duration){
        List<LogEvent.LogParam> logParams = new ArrayList<>();
        logParams.add(new LogEvent.LogParam("__duration__", duration));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("duration_login");
        logEvent.setParams(logParams);
        String json = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(json);
    }

    private Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only AccountObservable notifications close the screen. The close waits 500 ms on the
            // main handler and uses plain finish, without the animated exit used by back.
            if(o instanceof AccountObservable){
                MainHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        }
    };
}
