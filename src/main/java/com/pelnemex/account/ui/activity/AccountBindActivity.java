/*
 * Lets a signed-in user bind a phone number or an email address to the account in two steps:
 * request a captcha, then submit it with the contact. The intent extras pick the mode and supply
 * the user id and API token, and bindPhoneMode steers both click listeners to the phone or email
 * branch. Captcha requests check the input, start a shared 60-second countdown on the get button
 * and call LoginLogic. Binding checks the input again and calls ContactBindingLogic, and every
 * reply ends in handleBindResponse. An observer on StatusNotifier, added in onCreate and removed
 * in onDestroy, writes country codes into the country code view.
 */
package com.pelnemex.account.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.ContactBindingLogic;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.observable.UserUpdateObservable;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 账号绑定手机号或邮件
 */
public class AccountBindActivity extends AppCompatActivity {
    private String logTag = "AccountBindActivity";
    /**
     * Set to this in onCreate so the anonymous callbacks and listeners can pass the Activity as a
     * Context.
     */
    private AccountBindActivity activity;

    /**
     * 绑定手机(true)或邮件(false)的模式标记
     */
    private boolean bindPhoneMode = true;
    /**
     * userId and apiToken come from the "user_id" and "api_token" extras and are checked only when
     * binding, so a captcha can still be requested when they are missing.
     */
    private String userId;
    private String apiToken;

    private TitleBar titleBar;
    private TextView bindTipView;
    private LinearLayout phoneLayout;
    private LinearLayout countryCodeLayout;
    private TextView countryCodeView;
    private EditText phoneEdit;
    private EditText emailEdit;
    private TextView phoneErrorView;
    private EditText captchaEdit;
    private TextView captchaErrorView;
    private TextView captchaGetView;
    private TextView bindView;

    /**
     * Static, so a single countdown is shared by every instance of this screen; startCountdown
     * replaces it and onDestroy cancels it.
     */
    private static Timer countdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        activity = this;
        Intent intent = getIntent();
        // A missing "bind_phone" extra falls back to phone mode.
        bindPhoneMode = intent.getBooleanExtra("bind_phone", true);
        userId = intent.getStringExtra("user_id");
        apiToken = intent.getStringExtra("api_token");
        // The observer is added before initViews runs, so a notification can arrive while
        // countryCodeView is still null; the observer checks for that.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);

        // initViews must run first, because showPhoneMode and showEmailMode write into the views
        // it looks up.
        initViews();
        if (bindPhoneMode) {
            showPhoneMode();
        } else {
            showEmailMode();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the observer from the singleton notifier so it stops holding this Activity, and
        // stops the countdown so its ticks stop posting to this screen's views.
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        StatusBarHelper.initStatusBar(this, true);
        titleBar = TitleBar.create(findViewById(R.id.rl_title_layout));
        titleBar.leftIcon.setOnClickListener(titleBackListener);
        titleBar.titleText.setVisibility(View.VISIBLE);
        titleBar.rightText.setVisibility(View.INVISIBLE);
        bindTipView = (TextView) findViewById(R.id.tv_bind_tip);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        countryCodeLayout = (LinearLayout) findViewById(R.id.ll_country_code);
        countryCodeView = (TextView) findViewById(R.id.tv_country_code);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        emailEdit = (EditText) findViewById(R.id.et_email);
        phoneErrorView = (TextView) findViewById(R.id.tv_phone_error);
        captchaEdit = (EditText) findViewById(R.id.et_captcha);
        captchaErrorView = (TextView) findViewById(R.id.tv_captcha_error);
        captchaGetView = (TextView) findViewById(R.id.tv_captcha_get);
        bindView = (TextView) findViewById(R.id.tv_bind);
        // INVISIBLE keeps the error views' space in the layout, so showing them later does not
        // shift the fields below.
        phoneErrorView.setVisibility(View.INVISIBLE);
        captchaErrorView.setVisibility(View.INVISIBLE);

        countryCodeLayout.setOnClickListener(countryCodeListener);
        captchaGetView.setOnClickListener(captchaClickListener);
        bindView.setOnClickListener(bindClickListener);

        // 按钮背景定制
        int btnResource = AccountConfig.getInstance().getLoginButtonBackground();
        // A zero resource id means no custom background is configured, and the layout's own
        // background stays.
        if (btnResource != 0) {
            captchaGetView.setBackgroundResource(btnResource);
            bindView.setBackgroundResource(btnResource);
        }
    }

    /**
     * Phone mode shows the country code and phone row and hides the email field; showEmailMode is
     * its mirror, and both hide the phone error.
     */
    private void showPhoneMode() {
        bindPhoneMode = true;
        titleBar.titleText.setText(R.string.account_bind_phone);
        bindTipView.setText(R.string.account_bind_phone_risk);
        phoneLayout.setVisibility(View.VISIBLE);
        emailEdit.setVisibility(View.GONE);
        phoneErrorView.setVisibility(View.INVISIBLE);
    }

    private void showEmailMode() {
        bindPhoneMode = false;
        titleBar.titleText.setText(R.string.account_bind_email);
        bindTipView.setText(R.string.account_bind_email_risk);
        phoneLayout.setVisibility(View.GONE);
        emailEdit.setVisibility(View.VISIBLE);
        phoneErrorView.setVisibility(View.INVISIBLE);
    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(this);
    }

    /**
     * The phone must be non-empty and digits only, and the network must be up; each failed check
     * shows a toast and sends nothing. The countdown starts before the request is sent and keeps
     * running whether the request succeeds or fails.
     */
    private void requestPhoneCaptcha() {
        String countryCode = countryCodeView.getText().toString();
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.account_phone_empty);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            showToast(R.string.account_phone_illegal);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showToast(R.string.account_not_net);
            return;
        }
        startCountdown();
        LoginLogic.sendPhoneCaptcha(countryCode, phone, LoginLogic.SceneType.bind, new StringCallback(){
            // validateReponse sees the raw Response, so it stores the HTTP code here; onError
            // receives only the Call and the exception.
            private int statusCode;
            @Override
            public boolean validateReponse(Response response, int i) {
                statusCode = response.code();
                return super.validateReponse(response, i);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                AppLogger.error(e, logTag + " getPhoneCaptcha onError: " + statusCode);
                // HTTP 429 (too many requests) shows the captcha-count message under the captcha
                // field instead of a toast. Any other failure shows a generic error toast,
                // including one with no response, where statusCode stays 0.
                if (statusCode != 429) {
                    ToastUtils.showToast(activity, R.string.account_request_error);
                } else {
                    captchaErrorView.setText(R.string.account_captcha_count);
                    captchaErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                // A successful send is only logged; the user then enters the captcha and taps
                // bind.
                AppLogger.log(logTag, "getPhoneCaptcha response: " + s);
            }
        });
    }

    /**
     * Follows the same steps as requestPhoneCaptcha, with an email format check in place of the
     * digits check and no country code.
     */
    private void requestEmailCaptcha() {
        String email = emailEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.account_email_empty);
            return;
        }
        if (!ValidationUtil.isEmail(email)) {
            showToast(R.string.account_email_illegal);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showToast(R.string.account_not_net);
            return;
        }
        startCountdown();
        LoginLogic.sendEmailCaptcha(email, LoginLogic.SceneType.bind, new StringCallback() {
            private int statusCode;
            @Override
            public boolean validateReponse(Response response, int i) {
                statusCode = response.code();
                return super.validateReponse(response, i);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                AppLogger.error(e, logTag + " getEmailCaptcha onError: ");
                if (statusCode != 429) {
                    ToastUtils.showToast(activity, R.string.account_request_error);
                } else {
                    captchaErrorView.setText(R.string.account_captcha_count);
                    captchaErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                AppLogger.log(logTag, "getEmailCaptcha response: " + s);
            }
        });
    }

    private void startCountdown() {
        // 按钮开始倒计时
        captchaGetView.setEnabled(false);
        // The label is set at once; the first timer tick runs at delay 0 and writes the same
        // value.
        captchaGetView.setText("60s");

        // Cancelling any earlier timer stops two countdowns from writing to the button when the
        // user requests again.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            private int count = 60;

            @Override
            public void run() {
                // Timer tasks run on a background thread, so every view change is posted to the
                // main handler, with the count read here before it is decremented.
                final int shown = count;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        captchaGetView.setText(shown + "s");
                    }
                });
                // Trace: ticks show 60s, 59s, … 0s, one per second. After the tick that shows 0s,
                // count becomes -1, so the timer is cancelled and the button is enabled again with
                // its normal label, about 60 seconds after the start.
                count--;
                if (count < 0) {
                    countdownTimer.cancel();
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            //设置可点击
                            captchaGetView.setEnabled(true);
                            captchaGetView.setText(R.string.account_get);
                        }
                    });
                }
            }
        }, 0, 1000L);
    }

    /**
     * Checks run in order: user id and token present, phone non-empty and digits only, captcha
     * non-empty, network up. The first check that fails shows a toast and stops the bind.
     */
    private void bindByPhone() {
        String countryCode = countryCodeView.getText().toString();
        final String phone = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();

        if ((TextUtils.isEmpty(userId) || TextUtils.isEmpty(apiToken))) {
            showToast(R.string.account_request_error);
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.account_phone_empty);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            showToast(R.string.account_phone_illegal);
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            showToast(R.string.account_captcha_empty);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }

        // The same bindContact call serves both modes. Here the contact is the phone number and
        // the country code is passed, while bindByEmail passes null in that place.
        ContactBindingLogic.bindContact(userId, apiToken, phone, captcha, countryCode, new StringCallback() {
            private int statusCode;
            // A 4xx body is read here on the worker thread: the network layer closes the response
            // before onError runs on the main thread.
            private String errorBody;
            @Override
            public boolean validateReponse(Response response, int i) {
                statusCode = response.code();
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            errorBody = responseBody.string();
                        }
                    } catch (Exception e1) {
                        AppLogger.error(e1, logTag + " bindByPhoneCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, i);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                AppLogger.error(e, logTag + " bindAccount onError: ");
                // A 4xx reply still carries a status body, so it goes to handleBindResponse like a
                // success reply; a 5xx, or a failure with no response, shows a generic error. If
                // the 4xx body could not be read, errorBody stays null and handleBindResponse
                // shows the generic error.
                if (statusCode >= 400 && statusCode < 500) {
                    handleBindResponse(errorBody, true);
                } else {
                    showToast(R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                handleBindResponse(s, true);
            }
        });
    }

    /**
     * Mirrors bindByPhone for email: the address must pass the format check, and the callback
     * reads 4xx bodies in the same way.
     */
    private void bindByEmail() {
        final String email = emailEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(apiToken)) {
            showToast(R.string.account_request_error);
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.account_email_empty);
            return;
        }
        if (!ValidationUtil.isEmail(email)) {
            showToast(R.string.account_email_illegal);
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            showToast(R.string.account_captcha_empty);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showToast(R.string.account_not_net);
            return;
        }

        // Null takes the country code's place, since an email binding has none.
        ContactBindingLogic.bindContact(userId, apiToken, email, captcha, null, new StringCallback() {
            private int statusCode;
            private String errorBody;
            @Override
            public boolean validateReponse(Response response, int i) {
                statusCode = response.code();
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            errorBody = responseBody.string();
                        }
                    } catch (Exception e1) {
                        AppLogger.error(e1, logTag + " bindByEmailCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, i);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                AppLogger.error(e, logTag + " bindByEmailCaptcha onError: ");
                if (statusCode >= 400 && statusCode < 500) {
                    handleBindResponse(errorBody, false);
                } else {
                    showToast(R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String s, int i) {
                handleBindResponse(s, false);
            }
        });
    }

    /**
     * Maps the server's "status" field to UI feedback. asPhone chooses between the phone and email
     * wording. An empty body, or one that is not valid JSON, shows a generic error.
     */
    private void handleBindResponse(String response, boolean asPhone) {
        if (TextUtils.isEmpty(response)) {
            showToast(R.string.account_request_error);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The status is compared as a string, so a reply without "status" gives an empty
            // string and falls to the generic bind failure.
            String status = jsonObject.optString("status");
            // On success the returned data is handed to UserUpdateObservable, and the screen closes after
            // 500 ms so the success toast can be seen.
            if ("1".equals(status)) {
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.showText(activity, getString(R.string.account_bind_success));
                    UserUpdateObservable.getInstance().dispatchEvent(data);
                    ActivityNavigator.finishActivityDelayed(activity, 500);
                }

            } else if ("-204".equals(status)) {
                // -204 and -205 show the same already-bound message, worded for phone or email by
                // asPhone; -206 has its own captcha message, and any other status shows a generic
                // bind failure.
                showToast(asPhone ? R.string.account_bind_phone_has_bind : R.string.account_bind_email_has_bind);
            } else if ("-205".equals(status)) {
                showToast(asPhone ? R.string.account_bind_phone_has_bind : R.string.account_bind_email_has_bind);
            } else if ("-206".equals(status)) {
                showToast(R.string.account_bind_captcha_invalid_error);
            } else {
                showToast(R.string.account_bind_fail);
            }
        } catch (Exception e) {
            showToast(R.string.account_request_error);
        }
    }

    /**
     * Builds its own toast at the top of the screen, pushed down by a quarter of the display
     * height, e.g. 480 px on a display 1920 px tall. Some paths call ToastUtils instead, which
     * places its toasts by its own rules.
     */
    private void showToast(int resId) {
        String msg = getString(resId);
        int height = getWindowManager().getDefaultDisplay().getHeight();
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, height / 4);
        toast.show();
    }

    private View.OnClickListener titleBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    private View.OnClickListener countryCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the country picker with the code now shown, passed under "default_key".
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            intent.putExtra("default_key", countryCodeView.getText());
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };

    private View.OnClickListener captchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Branches on the current mode, so one button serves both kinds of captcha; the bind
            // listener below branches the same way.
            if (bindPhoneMode) {
                requestPhoneCaptcha();
            } else {
                requestEmailCaptcha();
            }
        }
    };

    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (bindPhoneMode) {
                bindByPhone();
            } else {
                bindByEmail();
            }
        }
    };
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Skipped until initViews has run. Any notification on StatusNotifier must carry a
            // String or null, or the cast throws.
            if (countryCodeView != null) {
                String countryCode = (String) arg;
                countryCodeView.setText(countryCode);
            }
        }
    };

}
