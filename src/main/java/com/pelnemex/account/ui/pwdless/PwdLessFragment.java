/*
 * Runs a passwordless login screen: the user picks phone or email, asks for a one-time code, then
 * signs in with that code, and can also use optional Google or Facebook sign-in buttons. onCreate
 * registers a country-code observer, and onCreateView inflates the layout, wires it up through
 * bindViews and starts in phone mode. From then on, the phoneMode flag sends both the get-code
 * button and the login button down the phone path or the email path. Each request goes through
 * LoginLogic with a StringCallback that stores the HTTP status so onError can choose a message. A
 * successful code request starts a 60-second countdown held in a static timer. Login bodies from
 * the captcha paths and the third-party listener go through handleLoginResponse, and analytics
 * events are turned into JSON with Gson and handed to the log client.
 */
package com.pelnemex.account.ui.pwdless;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.log.LogClient;
import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.log.LogEvent;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.auth.sdk.FacebookLogin;
import com.pelnemex.auth.sdk.GoogleLogin;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.ClickGuard;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.common.logger.AppLogger;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 无密码登录 Fragment
 */
public class PwdLessFragment extends Fragment {
    /**
     * Prefix for AppLogger messages written by the request callbacks and the response parser.
     */
    private String logTag = "PwdLessFragment";
    /**
     * Set in onCreate by casting the host, so hosting this fragment in any other activity type
     * throws ClassCastException there.
     */
    private AccountLoginActivity activity;
    private View rootView;
    private TextView phoneTab;
    private TextView emailTab;
    private LinearLayout phoneLayout;
    private RelativeLayout phoneContainer;
    private RelativeLayout emailContainer;
    private LinearLayout policyLayout;
    private ImageView checkBox;
    private TextView policyText;
    private ConstraintLayout authLayout;
    private ConstraintLayout loadingLayout;
    private ImageView loadingIcon;

    private LinearLayout countryCodeLayout;
    private TextView countryCodeView;
    private EditText phoneInput;
    private ImageView clearPhoneIcon;
    private EditText emailInput;
    private ImageView clearEmailIcon;
    private EditText captchaInput;
    private TextView captchaError;
    private TextView getCodeButton;
    private TextView loginButton;
    private TextView phoneError;
    private ImageView facebookIcon;
    private ImageView googleIcon;

    /**
     * Static, so every instance of this fragment shares one timer. startCountdown cancels and
     * replaces any running one, and onDestroy cancels it.
     */
    private static Timer countdownTimer;
    /**
     * True after showPhoneMode and false after showEmailMode. getCodeListener and loginListener
     * read it to choose the phone or email request.
     */
    private boolean phoneMode = true;
    /**
     * Login button background from AccountConfig. Zero means none is configured, so
     * policyCheckListener falls back to the default selector drawable when it re-enables the
     * button.
     */
    private int buttonBackgroundRes;

    /**
     * Gets the chosen country code as the notification argument and casts it to String. The null
     * check is needed because the observer is registered in onCreate, before onCreateView binds
     * countryCodeView.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeView != null) {
                String code = (String) arg;
                countryCodeView.setText(code);
            }
        }
    };

    private Animation refreshAnimation;
    /**
     * Set by showLoading and cleared by hideLoading to track whether the loading overlay is
     * showing.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (AccountLoginActivity) getActivity();
        // Loaded once per fragment and reused by showLoading and hideLoading. Both of those return
        // early while it is null.
        this.refreshAnimation = AnimationUtils.loadAnimation(activity, R.anim.account_refresh_circle);
        // Paired with deleteObserver in onDestroy so the notifier stops calling into a destroyed
        // fragment.
        StatusNotifier.getInstance().addObserver(observer);
    }

    @Override
    public void onDestroy() {
        StatusNotifier.getInstance().deleteObserver(observer);
        // Stops countdown ticks so they no longer post text changes for this fragment's button
        // after it is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.layout_account_login_less_pwd, null);
        bindViews(rootView);
        // Sets the first tab state. It has to run after bindViews because it touches the tab and
        // container views that bindViews assigns.
        showPhoneMode();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void bindViews(View rootView) {
        phoneTab = rootView.findViewById(R.id.tv_tab_phone);
        emailTab = rootView.findViewById(R.id.tv_tab_email);
        phoneLayout = rootView.findViewById(R.id.ll_phone);
        phoneContainer = rootView.findViewById(R.id.rl_phone);
        emailContainer = rootView.findViewById(R.id.rl_email);
        countryCodeLayout = rootView.findViewById(R.id.ll_country_code);
        countryCodeView = rootView.findViewById(R.id.tv_country_code);
        phoneInput = rootView.findViewById(R.id.et_phone);
        emailInput = rootView.findViewById(R.id.et_email);
        phoneError = rootView.findViewById(R.id.tv_phone_error);
        captchaInput = rootView.findViewById(R.id.et_captcha);
        captchaError = rootView.findViewById(R.id.tv_captcha_error);
        getCodeButton = rootView.findViewById(R.id.tv_get);
        loginButton = rootView.findViewById(R.id.tv_login);
        policyLayout = rootView.findViewById(R.id.ll_policy);
        checkBox = rootView.findViewById(R.id.iv_check_box);
        policyText = rootView.findViewById(R.id.tv_policy);
        clearPhoneIcon = rootView.findViewById(R.id.iv_clear_phone_icon);
        clearEmailIcon = rootView.findViewById(R.id.iv_clear_email_icon);
        facebookIcon = rootView.findViewById(R.id.iv_facebook);
        googleIcon = rootView.findViewById(R.id.iv_google);
        loadingLayout = rootView.findViewById(R.id.cl_loading);
        loadingIcon = rootView.findViewById(R.id.iv_loading);
        authLayout = rootView.findViewById(R.id.cl_auth);

        // The third-party sign-in row is shown only when AccountConfig enables it. Otherwise it is
        // removed from the layout entirely.
        if (AccountConfig.getInstance().isThirdLoginEnabled()) {
            authLayout.setVisibility(View.VISIBLE);
        } else {
            authLayout.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the space of the error labels reserved, so showing an
        // error later does not shift the fields below.
        phoneError.setVisibility(View.INVISIBLE);
        captchaError.setVisibility(View.INVISIBLE);

        bindClearButton(clearPhoneIcon, phoneInput);
        bindClearButton(clearEmailIcon, emailInput);

        // The policy box starts checked and nothing here disables the login button, so the first
        // tap on the box unchecks it and grays the button.
        checkBox.setSelected(true);

        phoneTab.setOnClickListener(phoneTabListener);
        emailTab.setOnClickListener(emailTabListener);
        countryCodeLayout.setOnClickListener(countryCodeListener);
        getCodeButton.setOnClickListener(getCodeListener);
        loginButton.setOnClickListener(loginListener);
        checkBox.setOnClickListener(policyCheckListener);
        facebookIcon.setOnClickListener(facebookLoginListener);
        googleIcon.setOnClickListener(googleLoginListener);

        // Resetting the typeface and using HideReturnsTransformationMethod makes all three fields
        // show their text plainly, in the default font.
        phoneInput.setTypeface(Typeface.DEFAULT);
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        emailInput.setTypeface(Typeface.DEFAULT);
        emailInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaInput.setTypeface(Typeface.DEFAULT);
        captchaInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Seeds the code shown from CountryCodes. Later changes arrive only through the observer
        // field.
        countryCodeView.setText(CountryCodes.getCurrentCode());

        AccountPolicyUtil.applyPolicyText(getActivity(), policyText);

        // A nonzero configured background replaces the one from the layout. Zero leaves the
        // layout's drawable in place.
        buttonBackgroundRes = AccountConfig.getInstance().getLoginButtonBackground();
        if (buttonBackgroundRes != 0) {
            loginButton.setBackgroundResource(buttonBackgroundRes);
        }

        //登录回调
        LoginCallbackManager.getInstance().setListener(new LoginCallbackManager.LoginListener() {
            @Override
            public void onLoginStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String loginType, String result) {
                // The parse runs first so its toast or captcha error appears, then the overlay is
                // hidden whatever the outcome. A success event is logged only when the parser
                // returns true.
                boolean success = handleLoginResponse(result);
                hideLoading();
                if (success) {
                    logLoginSuccess(loginType);
                }
            }

            @Override
            public void onFailure(String loginType, String errorMsg) {
                String error = getString(R.string.account_login_fail);
                // The server message is added to the toast when there is one. Otherwise only the
                // generic failure text is shown.
                if (errorMsg != null) {
                    error += errorMsg;
                }
                ToastUtils.showMessage(getContext(), error);
                hideLoading();
                // errorMsg goes into the event as the failure cause, so the cause is null when the
                // callback supplied no message.
                logLoginFailed(loginType, errorMsg);
            }
        });
    }

    /**
     * The active tab is disabled so tapping it again does nothing. phoneError is cleared because
     * the phone and email forms both write their messages into that one label.
     */
    private void showPhoneMode() {
        phoneMode = true;
        phoneTab.setSelected(true);
        phoneTab.setEnabled(false);
        emailTab.setSelected(false);
        emailTab.setEnabled(true);
        phoneContainer.setVisibility(View.VISIBLE);
        emailContainer.setVisibility(View.GONE);
        phoneError.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of showPhoneMode. The email form still reports through phoneError, so that label is
     * cleared here as well.
     */
    private void showEmailMode() {
        phoneMode = false;
        phoneTab.setSelected(false);
        phoneTab.setEnabled(true);
        emailTab.setSelected(true);
        emailTab.setEnabled(false);
        phoneContainer.setVisibility(View.GONE);
        emailContainer.setVisibility(View.VISIBLE);
        phoneError.setVisibility(View.INVISIBLE);
    }

    private View.OnClickListener phoneTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhoneMode();
        }
    };

    private View.OnClickListener emailTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEmailMode();
        }
    };

    private View.OnClickListener countryCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            // The current code is passed under "default_key" when the picker opens. This fragment
            // reads no result back here and learns of a new code only through its StatusNotifier
            // observer.
            intent.putExtra("default_key", countryCodeView.getText());
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };

    private View.OnClickListener getCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the request first and logs the click afterwards. The login listener below logs
            // first and then runs validation and the request.
            if (phoneMode) {
                requestPhoneCaptcha();
                logGetCodeClick("phone");
            } else {
                requestEmailCaptcha();
                logGetCodeClick("email");
            }
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (phoneMode) {
                logLoginClick("phone");
                loginWithPhone();
            } else {
                logLoginClick("email");
                loginWithEmail();
            }
        }
    };

    private View.OnClickListener policyCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checking or unchecking the box enables or disables the login button to match. A
            // checked box restores the configured background, or the default selector when none is
            // set, and an unchecked box turns the button gray.
            checkBox.setSelected(!checkBox.isSelected());
            loginButton.setEnabled(checkBox.isSelected());
            if (checkBox.isSelected()) {
                if (buttonBackgroundRes != 0) {
                    loginButton.setBackgroundResource(buttonBackgroundRes);
                } else {
                    loginButton.setBackgroundResource(R.drawable.account_btn_selector);
                }
            } else {
                loginButton.setBackgroundResource(R.drawable.account_btn_gray_shape);
            }
        }
    };

    private View.OnClickListener googleLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When ClickGuard.isFastRepeat reports a repeat tap, the click is dropped before any
            // sign-in flow starts or any event is logged.
            if (ClickGuard.isFastRepeat()) {
                return;
            }
            GoogleLogin.getInstance().login(getActivity(), 100);
            logThirdPartyLogin("Google");
        }
    };

    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same repeat-tap guard as the Google button, applied before the Facebook flow starts.
            if (ClickGuard.isFastRepeat()) {
                return;
            }
            FacebookLogin.getInstance().login(getActivity());
            logThirdPartyLogin("Facebook");
        }
    };

    /**
     * Factory used to create the fragment with no arguments, since it keeps no state passed in
     * from outside.
     */
    public static Fragment newInstance() {
        return new PwdLessFragment();
    }

    /**
     * Checks run in order: empty number, then ValidationUtil.isDigits, then network availability.
     * Each one returns early, so no request is sent and no countdown starts. For example, an empty
     * field shows the phone-empty text and stops before the network check.
     */
    private void requestPhoneCaptcha() {
        String code = countryCodeView.getText().toString();
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        phoneError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }
        // validateReponse stores the HTTP status before the library decides between onError and
        // onResponse. If no response was received, responseCode stays at its default of 0, which
        // falls through to the generic request-error toast.
        LoginLogic.sendPhoneCaptcha(code, phone, LoginLogic.SceneType.login, new StringCallback() {
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " getPhoneCaptcha onError: " + responseCode);
                // Status 429 is shown under the captcha field as the code-limit message and logged
                // as an out-of-limit event. Every other status gets a toast.
                if (responseCode == 429){
                    captchaError.setText(R.string.account_captcha_count);
                    captchaError.setVisibility(View.VISIBLE);
                    logGetCodeOutOfLimit("phone");
                } else {
                    ToastUtils.showToast(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // The countdown starts only after a successful response, so a failed or throttled
                // request leaves the get-code button enabled.
                startCountdown();
                AppLogger.logMessage(logTag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * Same flow as requestPhoneCaptcha but checks ValidationUtil.isEmail. Its messages go to the
     * shared phoneError label because the email form has no error label of its own.
     */
    private void requestEmailCaptcha() {
        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            phoneError.setText(R.string.account_email_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isEmail(email)) {
            phoneError.setText(R.string.account_email_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        phoneError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }
        // Uses the same status-capture pattern as the phone request. A responseCode of 0 after a
        // failure means no response status was captured.
        LoginLogic.sendEmailCaptcha(email, LoginLogic.SceneType.login, new StringCallback() {
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " getPhoneCaptcha onError: ");
                if (responseCode == 429){
                    captchaError.setText(R.string.account_captcha_count);
                    captchaError.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showToast(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                startCountdown();
                AppLogger.logMessage(logTag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * Disables the button and shows "60s" at once, then ticks every 1000 ms starting immediately.
     * Worked through: the first tick shows 60 and counts down to 59, and so on, until the tick
     * that shows 0 drops the count to -1. That tick cancels the timer and restores the button,
     * about 60 seconds after the start.
     */
    private void startCountdown() {
        getCodeButton.setEnabled(false);
        getCodeButton.setText("60s");
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // Ticks run on the Timer's background thread, so each view update is posted to the main
        // handler rather than done directly.
        countdownTimer.schedule(new TimerTask() {
            private int secondsLeft = 60;
            @Override
            public void run() {
                // A final copy of the count is needed because secondsLeft is decremented before
                // the posted runnable gets to run. Without it the label could show a number that
                // is one lower.
                final int shown = secondsLeft;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setText(shown + "s");
                    }
                });
                secondsLeft--;
                if (secondsLeft < 0) {
                    // Cancelling the timer stops further ticks and ends its thread. onDestroy
                    // cancels it too when the page goes away mid-countdown.
                    countdownTimer.cancel();
                    // Re-enabling is posted to the main thread for the same reason as the tick
                    // text. After this the user can ask for a new code.
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getCodeButton.setEnabled(true);
                            getCodeButton.setText(R.string.account_get);
                        }
                    });
                }
            }
        }, 0, 1000L);
    }

    /**
     * Validates in order: phone empty, phone digits, captcha empty, network. Only the failing
     * field's label is shown, and labels already checked are hidden, so fixing the phone but
     * leaving the captcha empty shows only the captcha error.
     */
    private void loginWithPhone() {
        String code = countryCodeView.getText().toString();
        String phone = phoneInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        phoneError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);
            return;
        }
        captchaError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }
        // On an error response, 409 shows the wrong-captcha text and 429 shows the code-limit
        // text, both under the captcha field, while other statuses get a toast. Every error is
        // logged with the status as the cause, for example "0" when no response status was
        // captured.
        LoginLogic.loginByPhoneCaptcha(code, phone, captcha, new StringCallback() {
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " login onError: ");
                switch (responseCode) {
                    case 409:
                        captchaError.setText(R.string.account_captcha_error);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    case 429:
                        captchaError.setText(R.string.account_captcha_count);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showToast(activity, R.string.account_request_error);
                        break;
                }
                logLoginFailed("phone", String.valueOf(responseCode));
            }

            @Override
            public void onResponse(String response, int id) {
                // HTTP success alone does not mean the login worked. handleLoginResponse reads the
                // body status, and only a true result logs the success event.
                if (handleLoginResponse(response)) {
                    logLoginSuccess("phone");
                }
            }
        });
    }

    /**
     * Mirror of loginWithPhone for email, validated with ValidationUtil.isEmail. Its email errors
     * are written to phoneError, which is the only field-error label here apart from captchaError.
     */
    private void loginWithEmail() {
        String email = emailInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            phoneError.setText(R.string.account_email_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isEmail(email)) {
            phoneError.setText(R.string.account_email_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        phoneError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);
            return;
        }
        captchaError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }
        LoginLogic.loginByEmailCaptcha(email, captcha, new StringCallback() {
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " login onError: ");
                switch (responseCode) {
                    case 409:
                        captchaError.setText(R.string.account_captcha_error);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    case 429:
                        captchaError.setText(R.string.account_captcha_count);
                        captchaError.setVisibility(View.VISIBLE);
                        // On the email path, a 429 at login also records the code-limit event,
                        // alongside the loginFailed event logged after the switch.
                        logGetCodeOutOfLimit("email");
                        break;
                    default:
                        ToastUtils.showToast(activity, R.string.account_request_error);
                        break;
                }
                logLoginFailed("email", String.valueOf(responseCode));
            }

            @Override
            public void onResponse(String response, int id) {
                // Same body check as the phone path, with the success event tagged "email".
                if (handleLoginResponse(response)) {
                    logLoginSuccess("email");
                }
            }
        });
    }

    /**
     * A response can arrive with HTTP success and still be a failed login. The JSON "status" field
     * decides the outcome: "1" means success, "-206" means a wrong captcha, and any other value
     * gets the generic failure toast. Returns whether the login succeeded.
     */
    private boolean handleLoginResponse(String response) {
        // An empty body, or one that cannot be parsed, counts as a failed login.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showToast(activity, R.string.account_login_fail);
            return false;
        }
        try {
            JSONObject object = new JSONObject(response);
            // optString returns an empty string when "status" is missing, so a body without it
            // goes to the failure branch and gets the generic toast.
            String status = object.optString("status");
            if ("1".equals(status)) {
                String data = object.optString("data");
                if (data != null) {
                    ToastUtils.showToast(activity, R.string.account_login_success);
                    // The "data" string is passed on to AccountObservable subscribers, which is
                    // how the rest of the account flow receives the login result.
                    AccountObservable.getInstance().dispatchEvent(data);
                    return true;
                }
            } else {
                if ("-206".equals(status)) {
                    captchaError.setText(R.string.account_captcha_error);
                    captchaError.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showToast(activity, R.string.account_login_fail);
                }
                // Any status other than "1" is logged as a failure cause, including "-206" and an
                // empty value.
                logGetCodeFailed(status);
            }
        } catch (Exception e) {
            AppLogger.logError(e, logTag + " parseResponse");
            ToastUtils.showToast(activity, R.string.account_login_fail);
        }
        return false;
    }

    /**
     * Links a clear icon to its field. The icon is visible only while the field holds text, and
     * tapping it empties the field, which fires the watcher again and hides the icon. Until the
     * first edit, the icon keeps the visibility set in the layout.
     */
    private void bindClearButton(ImageView icon, EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so pasting, typing and clearing all update the icon straight
                // away.
                icon.setVisibility(TextUtils.isEmpty(input.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
            }
        });
    }

    /**
     * Returns quietly if the overlay views or the animation are not set up yet. Resetting and
     * clearing before starting makes a second call restart the spin from the beginning instead of
     * doing nothing.
     */
    private void showLoading() {
        if (loadingLayout == null || loadingIcon == null || refreshAnimation == null) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        refreshAnimation.reset();
        loadingIcon.clearAnimation();
        loadingIcon.startAnimation(refreshAnimation);
        loading = true;
    }

    /**
     * Has the same null guard as showLoading. It stops the spin before hiding the overlay, and
     * calling it while the overlay is already hidden is harmless.
     */
    private void hideLoading() {
        if (loadingLayout == null || loadingIcon == null || refreshAnimation == null) {
            return;
        }
        refreshAnimation.reset();
        loadingIcon.clearAnimation();
        loading = false;
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Each log helper below builds a LogEvent with one or two named parameters, turns it into JSON
     * with a new Gson instance, and sends it to the "LogRecord" logger. The channel passed in here
     * is "phone" or "email".
     */
    private void logGetCodeClick(String channel) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__VerificationType__", channel));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCode");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }

    /**
     * The cause is the raw status string from the login body, as passed by handleLoginResponse.
     */
    private void logGetCodeFailed(String causeOfFailure) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__causeOfFailure__", causeOfFailure));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCodeFailed");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }

    /**
     * Called for 429 responses: by the phone code request and by the email login. The channel says
     * which path hit the limit.
     */
    private void logGetCodeOutOfLimit(String channel) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__VerificationType__", channel));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCode_outOfLimit");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }

    /**
     * Logged before validation, so clicks that fail local checks are still counted.
     */
    private void logLoginClick(String channel) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", channel));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_login");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }

    private void logLoginSuccess(String channel) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", channel));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginSuccessfully");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        // Unlike the other helpers, this one uses logDelayed with 3000 ms instead of logging at
        // once.
        LogClient.getInstance().getLogger("LogRecord").logDelayed(data, 3000L);
    }

    /**
     * Used by both the captcha paths, where the cause is the HTTP status as text, and the
     * third-party listener, where it is the error message and may be null.
     */
    private void logLoginFailed(String channel, String causeOfFailure) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", channel));
        params.add(new LogEvent.LogParam("__causeOfFailure__", causeOfFailure));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginFailed");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }

    /**
     * The type is "Google" or "Facebook", logged after the sign-in flow has been started.
     */
    private void logThirdPartyLogin(String type) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", type));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_thirdPartyLogin");
        logEvent.setParams(params);
        String data = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(data);
    }
}
