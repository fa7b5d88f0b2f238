/*
 * Lets a user sign in with a one-time code sent to a phone number or an email address, with no
 * password. Two tabs set the phoneMode flag, and the shared send-code and login buttons read that
 * flag to pick the phone or email path. Each path checks the input locally, checks the network,
 * then calls LoginLogic with a callback that records the HTTP status, so its error branch can tell
 * one specific reply code from other failures. A successful login body goes through
 * handleLoginResponse to AccountObservable observers. Country code changes arrive through a
 * StatusNotifier observer, and a one-second timer counts down on the send button.
 */
package com.pelnemex.account.ui.register;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.account.AccountManager;
import com.pelnemex.account.R;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.common.logger.AppLogger;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 无密码登录页面
 */

public class PasswordlessLoginFragment extends Fragment {
    private String logTag = "PwdLessFragment";
    /**
     * True while the phone tab is shown. Only showPhoneTab and showEmailTab change it, and the
     * send and login listeners read it to choose their path.
     */
    private boolean phoneMode = true;
    /**
     * Set in onCreate and used as the Context for toasts, network checks and navigation in every
     * listener and callback.
     */
    private AccountLoginActivity loginActivity;
    private View rootView;
    private TextView phoneTab, emailTab;
    private LinearLayout phoneLayout;
    private RelativeLayout phoneContainer, emailContainer;
    private LinearLayout countryCodeLayout;
    private TextView countryCodeText;
    private EditText phoneEdit, emailEdit, captchaEdit;
    private TextView accountError, captchaError;
    private TextView getCaptchaButton, loginButton;
    /**
     * Static, so one timer is shared by every instance of this fragment. startCountdown cancels
     * any running timer before making a new one, and onDestroy cancels it.
     */
    private static Timer countdownTimer;
    private LinearLayout policyLayout;    // 同意《用户协议和隐私政策》
    private ImageView policyCheckBox;
    private TextView policyText;
    private LinearLayout existingAccountLayout;   // 已有账号登录
    private ImageView clearPhoneIcon, clearEmailIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be an AccountLoginActivity. Any other host throws
        // ClassCastException here.
        loginActivity = (AccountLoginActivity) getActivity();
        // Registered here so the label can follow country code changes from the singleton
        // notifier. It is paired with deleteObserver in onDestroy.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null parent, the layout_ attributes on the XML root are not applied against the
        // container.
        rootView = inflater.inflate(R.layout.layout_account_login_less_pwd, null);
        initViews(rootView);
        // Every new view starts on the phone tab, which also resets phoneMode to true.
        showPhoneTab();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Removing the observer stops the singleton notifier from holding this fragment.
        // Cancelling the timer stops further label posts to getCaptchaButton.
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The notified argument must be a String, or the cast throws ClassCastException. The null
     * check ignores notices that arrive after onCreate but before initViews has found the label.
     */
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeText != null) {
                String area = (String) arg;
                countryCodeText.setText(area);
            }
        }
    };

    /**
     * Errors start INVISIBLE rather than GONE, so their space is kept and the form does not shift
     * when a message appears. The policy box starts selected.
     */
    private void initViews(View rootView) {
        phoneTab = (TextView) rootView.findViewById(R.id.tv_tab_phone);
        emailTab = (TextView) rootView.findViewById(R.id.tv_tab_email);
        phoneLayout = (LinearLayout) rootView.findViewById(R.id.ll_phone);
        phoneContainer = (RelativeLayout) rootView.findViewById(R.id.rl_phone);
        emailContainer = (RelativeLayout) rootView.findViewById(R.id.rl_email);
        countryCodeLayout = (LinearLayout) rootView.findViewById(R.id.ll_country_code);
        countryCodeText = (TextView) rootView.findViewById(R.id.tv_country_code);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
        emailEdit = (EditText) rootView.findViewById(R.id.et_email);
        accountError = (TextView) rootView.findViewById(R.id.tv_phone_error);
        captchaEdit = (EditText) rootView.findViewById(R.id.et_captcha);
        captchaError = (TextView) rootView.findViewById(R.id.tv_captcha_error);
        getCaptchaButton = (TextView) rootView.findViewById(R.id.tv_get);
        loginButton = (TextView) rootView.findViewById(R.id.tv_login);
        policyLayout = (LinearLayout) rootView.findViewById(R.id.ll_policy);
        policyCheckBox = (ImageView) rootView.findViewById(R.id.iv_check_box);
        policyText = (TextView) rootView.findViewById(R.id.tv_policy);
        existingAccountLayout = (LinearLayout) rootView.findViewById(R.id.ll_exist_account_login);
        clearPhoneIcon = (ImageView) rootView.findViewById(R.id.iv_clear_phone_icon);
        clearEmailIcon = (ImageView) rootView.findViewById(R.id.iv_clear_email_icon);

        accountError.setVisibility(View.INVISIBLE);
        captchaError.setVisibility(View.INVISIBLE);
        bindClearButton(clearPhoneIcon, phoneEdit);
        bindClearButton(clearEmailIcon, emailEdit);
        // The login button's enabled state is not set here. It follows the box only after the
        // first tap on it.
        policyCheckBox.setSelected(true);

        phoneTab.setOnClickListener(phoneTabListener);
        emailTab.setOnClickListener(emailTabListener);
        countryCodeLayout.setOnClickListener(countryClickListener);
        getCaptchaButton.setOnClickListener(getCaptchaListener);
        loginButton.setOnClickListener(loginListener);
        policyCheckBox.setOnClickListener(policyCheckListener);
        existingAccountLayout.setOnClickListener(existingAccountListener);

        // Default typeface and HideReturnsTransformationMethod make each field show its text as
        // typed, not masked.
        phoneEdit.setTypeface(Typeface.DEFAULT);
        phoneEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        emailEdit.setTypeface(Typeface.DEFAULT);
        emailEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaEdit.setTypeface(Typeface.DEFAULT);
        captchaEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // This is the starting label. countryCodeObserver replaces it when the notifier fires.
        countryCodeText.setText(CountryCodes.getCurrentCode());

        // 设置政策文本
        PolicyUtil.applyPolicyText(getActivity(), policyText);
        // A value of 0 means AccountManager supplies no background, so the layout's own background
        // is kept.
        int loginBtnDrawableRes = AccountManager.getInstance().getButtonBackground();
        if (loginBtnDrawableRes != 0) {
            loginButton.setBackgroundResource(loginBtnDrawableRes);
        }
    }

    private View.OnClickListener phoneTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhoneTab();
        }
    };

    private View.OnClickListener emailTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEmailTab();
        }
    };

    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(loginActivity, AccountCountryAreaActivity.class);
            // The current label goes to the picker under "default_key". No result is read here.
            // The label changes only when countryCodeObserver is notified.
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(loginActivity, intent);
        }
    };

    private View.OnClickListener getCaptchaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // phoneMode decides whether a code goes to the phone number with its region or to the
            // email address.
            if (phoneMode) {
                sendPhoneCaptcha();
            } else {
                sendEmailCaptcha();
            }
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (phoneMode) {
                loginWithPhone();
            } else {
                loginWithEmail();
            }
        }
    };

    private View.OnClickListener policyCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the box and makes the login button's enabled state match it, so unchecking
            // the box disables login.
            policyCheckBox.setSelected(!policyCheckBox.isSelected());
            loginButton.setEnabled(policyCheckBox.isSelected());
        }
    };

    private View.OnClickListener existingAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginActivity.getPresenter().showDefault();
        }
    };

    /**
     * The shown tab is selected and disabled, so tapping it again does nothing, and the other tab
     * is enabled. Only the account error is hidden. The captcha field and its error are left as
     * they are, so a typed code survives a tab switch.
     */
    private void showPhoneTab() {
        phoneMode = true;
        phoneTab.setSelected(true);
        phoneTab.setEnabled(false);
        emailTab.setSelected(false);
        emailTab.setEnabled(true);
        phoneContainer.setVisibility(View.VISIBLE);
        emailContainer.setVisibility(View.GONE);
        accountError.setVisibility(View.INVISIBLE);
    }

    private void showEmailTab() {
        phoneMode = false;
        phoneTab.setSelected(false);
        phoneTab.setEnabled(true);
        emailTab.setSelected(true);
        emailTab.setEnabled(false);
        phoneContainer.setVisibility(View.GONE);
        emailContainer.setVisibility(View.VISIBLE);
        accountError.setVisibility(View.INVISIBLE);
    }

    /**
     * Plain factory. No arguments bundle is set.
     */
    public static Fragment newInstance() {
        return new PasswordlessLoginFragment();
    }

    /**
     * Checks in order: an empty number, then ValidationUtil.isDigits. Only the first failing check
     * shows a message. The region is the label text exactly as shown.
     */
    private void sendPhoneCaptcha() {
        String region = countryCodeText.getText().toString();
        String account = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            accountError.setText(R.string.account_phone_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isDigits(account)) {
            accountError.setText(R.string.account_phone_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        }
        accountError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.show(loginActivity, R.string.account_not_net);
            return;
        }

        // The countdown starts before the request is sent, and neither callback stops it, so a
        // failed send still locks the button for the full countdown.
        startCountdown();
        LoginLogic.sendPhoneCaptcha(region, account, LoginLogic.SceneType.login, new StringCallback() {
            // Per-request field. It stays 0 until validateReponse runs.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                // The code is captured before the superclass decides success, so onError can
                // branch on it. If no response arrived, this never runs and statusCode stays 0,
                // which leads to the generic toast.
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " getPhoneCaptcha onError: " + statusCode);
                // Only HTTP 429 shows the captcha-count message under the captcha field. Every
                // other failure, including a status of 0, shows the request-error toast.
                if (statusCode != 429) {
                    ToastUtils.show(loginActivity, R.string.account_request_error);
                } else {
                    captchaError.setText(R.string.account_captcha_count);
                    captchaError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // A successful send is only logged. The running countdown is the only visible
                // sign.
                AppLogger.log(logTag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * Same flow as sendPhoneCaptcha, with ValidationUtil.isEmail and no region.
     */
    private void sendEmailCaptcha() {
        String email = emailEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            accountError.setText(R.string.account_email_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isEmail(email)) {
            accountError.setText(R.string.account_email_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        }
        accountError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.show(loginActivity, R.string.account_not_net);
            return;
        }

        startCountdown();
        LoginLogic.sendEmailCaptcha(email, LoginLogic.SceneType.login, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " getPhoneCaptcha onError: ");
                if (statusCode != 429) {
                    ToastUtils.show(loginActivity, R.string.account_request_error);
                } else {
                    captchaError.setText(R.string.account_captcha_count);
                    captchaError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                AppLogger.log(logTag, "getPhoneCaptcha response: " + response);
            }

        });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // The button is disabled and reads "60s" at once, before the first tick is posted.
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setText("60s");
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // schedule(task, 0, 1000) runs the first tick immediately, then about every second on the
        // Timer's own thread. UI updates are therefore posted to the main handler.
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            private int secondsLeft = 60;

            @Override
            public void run() {
                // Read here on the timer thread, so the posted label shows this tick's value.
                final int shown = secondsLeft;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setText(shown + "s");
                    }
                });
                // Trace: the ticks at 0 s, 1 s and so on show 60s, 59s and so on. The 61st tick,
                // near 60 s, shows "0s" and drops secondsLeft to -1.
                secondsLeft--;
                // At -1 the reset is posted right after the "0s" post on the same handler. Posts
                // run in order, so "0s" is replaced at once by the enabled button and its original
                // text.
                if (secondsLeft < 0) {
                    // Cancelling the Timer, not only the task, also ends its thread.
                    countdownTimer.cancel();
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getCaptchaButton.setEnabled(true);
                            getCaptchaButton.setText(R.string.account_get);
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * 手机验证码登录
     */
    private void loginWithPhone() {
        // The account is checked before the captcha, and its error is hidden before the captcha
        // check. The captcha is only checked for being non-empty.
        String region = countryCodeText.getText().toString();
        final String account = phoneEdit.getText().toString();
        final String captcha = captchaEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            accountError.setText(R.string.account_phone_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isDigits(account)) {
            accountError.setText(R.string.account_phone_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        }
        accountError.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);
            return;
        }
        captchaError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.show(loginActivity, R.string.account_not_net);
            return;
        }

        // No countdown here. An HTTP 409 reply shows the captcha error under the field. Any other
        // failure, including a status of 0 when no response came, shows the generic toast.
        LoginLogic.loginByPhoneCaptcha(region, account, captcha, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " login onError: ");
                if (statusCode != 409) {
                    ToastUtils.show(loginActivity, R.string.account_request_error);
                } else {
                    captchaError.setText(R.string.account_captcha_error);
                    captchaError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // A successful HTTP reply can still be a failed login. handleLoginResponse reads
                // the status field inside the body.
                handleLoginResponse(response);
            }
        });
    }

    /**
     * 邮箱验证码登录
     */
    private void loginWithEmail() {
        // Same flow as loginWithPhone, with ValidationUtil.isEmail and no region.
        final String account = emailEdit.getText().toString();
        final String captcha = captchaEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            accountError.setText(R.string.account_email_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isEmail(account)) {
            accountError.setText(R.string.account_email_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        }
        accountError.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);
            return;
        }
        captchaError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.show(loginActivity, R.string.account_not_net);
            return;
        }

        LoginLogic.loginByEmailCaptcha(account, captcha, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " login onError: ");
                if (statusCode != 409) {
                    ToastUtils.show(loginActivity, R.string.account_request_error);
                } else {
                    captchaError.setText(R.string.account_captcha_error);
                    captchaError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * There are three outcomes: publish the user data, show the captcha error, or show the
     * login-failed toast. An empty or null body goes straight to the failed toast.
     */
    private void handleLoginResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.optString("status");
                // optString turns a JSON number into its string form, so both "status":1 and
                // "status":"1" match here.
                if ("1".equals(status)) {
                    // optString returns an empty string, not null, when "data" is absent. A
                    // status of "1" with no user data is not published as a login.
                    String userJson = jsonObject.optString("data");
                    if (!TextUtils.isEmpty(userJson)) {
                        ToastUtils.show(loginActivity, R.string.account_login_success);
                        // Observers of AccountObservable receive the raw "data" JSON text. The
                        // activity is finished 2000 ms later.
                        AccountObservable.getInstance().dispatchEvent(userJson);
                        ActivityNavigator.finishActivityDelayed(loginActivity, 2000);
                    }
                } else {
                    // A missing status gives an empty string from optString, which falls to the
                    // default branch and shows the failed toast.
                    switch (status) {
                        // This body status shows the same captcha message that an HTTP 409 reply
                        // shows.
                        case "-206":
                            captchaError.setText(R.string.account_captcha_error);
                            captchaError.setVisibility(View.VISIBLE);
                            break;
                        default:
                            ToastUtils.show(loginActivity, R.string.account_login_fail);
                            break;
                    }
                }
            } catch (Exception e) {
                // A response that is not valid JSON counts as a failed login.
                AppLogger.logError(e, logTag + " parseResponse");
                ToastUtils.show(loginActivity, R.string.account_login_fail);
            }
        } else {
            ToastUtils.show(loginActivity, R.string.account_login_fail);
        }
    }

    /**
     * The clear icon tracks whether the field is empty. Its visibility is not set until the first
     * text change, so it starts with whatever the layout gives it.
     */
    private void bindClearButton(final ImageView clearIcon, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the EditText rather than s. Both hold the same text at this point.
                if (TextUtils.isEmpty(editText.getText())) {
                    clearIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires onTextChanged, which hides the icon, so the click needs no
                // visibility change of its own.
                editText.setText("");
            }
        });
    }
}
