/*
 * Runs the phone registration screen, where a user picks a country code, asks for an SMS captcha,
 * sets a password and registers. onCreate saves the host activity and subscribes to StatusNotifier
 * so the country code label can change later. initViews binds the views and wires the click
 * handlers. requestPhoneCaptcha and register check the inputs, then call LoginLogic and
 * RegisterLogic with callbacks that record the HTTP status before the error handling runs. A
 * successful registration either closes the activity after a delay or, if AccountConfig enables
 * auto-login, logs in and passes the result to AccountObservable. The static countdownTimer is
 * shared by all instances and is cancelled in onDestroy.
 */
package com.pelnemex.account.ui.pwdless;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.logic.RegisterLogic;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountRegisterActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.ValidationUtil;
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
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class RegisterCnFragment extends Fragment {
    /**
     * Used as the prefix of every log message this class writes.
     */
    private String TAG = "RegisterCnFragment";
    private View rootView;
    private LinearLayout countryCodeLayout;
    private TextView countryCodeText;
    private EditText phoneEdit;
    private TextView phoneErrorText;
    private EditText captchaEdit;
    private TextView captchaErrorText;
    private TextView getCaptchaText;
    private EditText passwordEdit;
    private ImageView passwordToggleIcon;
    private TextView passwordErrorText;
    private TextView loginButton;
    private LinearLayout policyLayout;
    private ImageView policyCheckBox;
    private TextView policyText;
    private ImageView clearPhoneIcon;
    private ImageView clearPasswordIcon;
    /**
     * Static, so every instance of this class shares one countdown; startCountdown replaces it and
     * onDestroy cancels it.
     */
    private static Timer countdownTimer;
    /**
     * Button background resource read from AccountConfig in initViews; 0 means none was
     * configured, and the default selector drawable is used instead.
     */
    private int loginBackground;

    /**
     * Receives the selected country code as a String from StatusNotifier. The null check
     * covers updates that arrive before onCreateView has bound the views.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeText != null) {
                String code = (String) arg;
                countryCodeText.setText(code);
            }
        }
    };

    /**
     * Opens the country and area picker, passing the code currently shown under the "default_key"
     * extra.
     */
    private View.OnClickListener countryAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // registerActivity is set in onCreate, which runs before the views exist, so it is set
            // by the time any click can happen.
            Intent intent = new Intent(registerActivity, AccountCountryAreaActivity.class);
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(registerActivity, intent);
        }
    };

    private View.OnClickListener getCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestPhoneCaptcha();
        }
    };

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            register();
        }
    };

    /**
     * Toggles the policy checkbox and ties the login button to it: checked means enabled with the
     * configured or default background, unchecked means disabled with the gray shape.
     */
    private View.OnClickListener policyCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            policyCheckBox.setSelected(!policyCheckBox.isSelected());
            loginButton.setEnabled(policyCheckBox.isSelected());
            if(policyCheckBox.isSelected()){
                if(loginBackground!=0){
                    loginButton.setBackgroundResource(loginBackground);
                }else {
                    loginButton.setBackgroundResource(R.drawable.account_btn_selector);
                }
            }else {
                loginButton.setBackgroundResource(R.drawable.account_btn_gray_shape);
            }
        }
    };
    private AccountRegisterActivity registerActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an AccountRegisterActivity; any other host throws
        // ClassCastException here.
        registerActivity = (AccountRegisterActivity) getActivity();
        // Paired with deleteObserver in onDestroy; without that removal the notifier would keep
        // this fragment referenced and keep calling update on it.
        StatusNotifier.getInstance().addObserver(observer);
    }

    @Override
    public void onDestroy() {
        StatusNotifier.getInstance().deleteObserver(observer);
        // Stops the timer thread so it no longer posts text changes to this fragment's views.
        // Because the field is static, this also stops a countdown that another instance started.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout params on the layout's root are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.layout_account_register_cn, null);
        initViews(rootView);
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

    /**
     * Must run before any listener fires, since every handler reads the view fields bound here.
     */
    private void initViews(View rootView) {
        countryCodeLayout = rootView.findViewById(R.id.ll_country_code);
        countryCodeText = rootView.findViewById(R.id.tv_country_code);
        phoneEdit = rootView.findViewById(R.id.et_phone);
        phoneErrorText = rootView.findViewById(R.id.tv_phone_error);
        captchaEdit = rootView.findViewById(R.id.et_captcha);
        captchaErrorText = rootView.findViewById(R.id.tv_captcha_error);
        getCaptchaText = rootView.findViewById(R.id.tv_get);
        passwordEdit = rootView.findViewById(R.id.et_set_password);
        passwordToggleIcon = rootView.findViewById(R.id.iv_set_pwd_icon);
        passwordErrorText = rootView.findViewById(R.id.tv_set_password_error);
        loginButton = rootView.findViewById(R.id.tv_login);
        policyLayout = rootView.findViewById(R.id.ll_policy);
        policyCheckBox = rootView.findViewById(R.id.iv_check_box);
        policyText = rootView.findViewById(R.id.tv_policy);
        clearPhoneIcon = rootView.findViewById(R.id.iv_clear_phone_icon);
        clearPasswordIcon = rootView.findViewById(R.id.iv_clear_pwd_icon);
        // INVISIBLE rather than GONE keeps the space of each error label, so showing an error
        // later does not shift the form.
        phoneErrorText.setVisibility(View.INVISIBLE);
        captchaErrorText.setVisibility(View.INVISIBLE);
        passwordErrorText.setVisibility(View.INVISIBLE);
        // Starts checked, so the login button starts enabled; policyCheckListener takes over from
        // the first tap.
        policyCheckBox.setSelected(true);

        countryCodeLayout.setOnClickListener(countryAreaClickListener);
        getCaptchaText.setOnClickListener(getCaptchaClickListener);
        loginButton.setOnClickListener(registerClickListener);
        policyCheckBox.setOnClickListener(policyCheckListener);

        bindClearButton(clearPhoneIcon, phoneEdit);
        bindClearButton(clearPasswordIcon, passwordEdit);
        passwordToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the real transformation method, not from the icon, so the icon and
                // the masking cannot drift apart after a tap.
                if (isPasswordVisible()) {
                    hidePassword();
                    passwordToggleIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    passwordToggleIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // The hidden-password icon is shown at start; the first tap reads the actual
        // transformation to choose between showing and hiding.
        passwordToggleIcon.setImageResource(R.mipmap.account_hide_pwd);
        // 设置文字字体
        passwordEdit.setTypeface(Typeface.DEFAULT);
        phoneEdit.setTypeface(Typeface.DEFAULT);
        // HideReturnsTransformationMethod shows the typed characters in plain form, so the phone
        // and captcha are never masked.
        phoneEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaEdit.setTypeface(Typeface.DEFAULT);
        captchaEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Initial country code; later choices arrive through observer.update.
        countryCodeText.setText(CountryCodes.getCurrentCode());
        if (getActivity() != null) {
            AccountPolicyUtil.applyPolicyText(getActivity(), policyText);
        }

        // A non-zero configured background replaces the layout's default; with 0 the layout's own
        // background stays.
        loginBackground = AccountConfig.getInstance().getLoginButtonBackground();
        if(loginBackground!=0){
            loginButton.setBackgroundResource(loginBackground);
        }
    }


    private boolean isPasswordVisible() {
        // Only HideReturnsTransformationMethod counts as visible; a null method,
        // PasswordTransformationMethod or any other method counts as hidden.
        TransformationMethod method = passwordEdit.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    /**
     * 显示密码
     */
    private void showPassword() {
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Changing the transformation method can move the cursor, so it is put back after the last
        // character; for "abc" the selection becomes 3.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * 隐藏密码
     */
    private void hidePassword() {
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * No arguments are passed; the fragment reads its starting state from CountryCodes and
     * AccountConfig in initViews.
     */
    public static Fragment newInstance() {
        return new RegisterCnFragment();
    }


    /**
     * Checks run in this order: empty phone, non-digit phone, then network. Each failure shows its
     * message and returns before the countdown starts or any request is sent.
     */
    private void requestPhoneCaptcha() {
        String countryCode = countryCodeText.getText().toString();
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        // Clears a phone error left from an earlier attempt once the number passes both checks.
        phoneErrorText.setVisibility(View.INVISIBLE);
        if (!NetworkUtils.isNetworkAvailable(registerActivity)) {
            ToastUtils.show(registerActivity, R.string.account_not_net);
            return;
        }
        // The countdown starts before the request is sent, so the button is locked while the
        // request is in flight.
        startCountdown();
        LoginLogic.sendPhoneCaptcha(countryCode, phone, LoginLogic.SceneType.register, new StringCallback() {
            // Set in validateReponse, which sees the raw response before onError runs. If no
            // response arrives, for example when the connection fails, it stays 0 and onError
            // shows the general request-error toast.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, TAG + " getPhoneCaptcha onError: " + statusCode);
                // 400 shows the already-registered message under the phone field, and 429 shows
                // the captcha-count message under the captcha field. Every other status, including
                // 0, shows a toast.
                switch (statusCode) {
                    case 400:
                        phoneErrorText.setText(R.string.account_error_has_registered);
                        phoneErrorText.setVisibility(View.VISIBLE);
                        break;
                    case 429:
                        captchaErrorText.setText(R.string.account_captcha_count);
                        captchaErrorText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.show(registerActivity, R.string.account_request_error);
                        break;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // A successful send only logs the body; the user waits for the SMS while the
                // countdown runs.
                AppLogger.debug(TAG, "getPhoneCaptcha response: " + response);
            }
        });
    }

    // Disables the "get" button and counts down 60 seconds before a new captcha can be requested.
    private void startCountdown() {
        getCaptchaText.setEnabled(false);
        // Set at once so the label changes on the tap itself; the first timer run at 0 ms posts
        // the same "60s".
        getCaptchaText.setText("60s");
        // Cancels any running countdown first, so two tasks never write to the same label. This
        // matters when the timer was left running by another instance through the static field.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            private int remainingSeconds = 60;

            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so every change to the view is
                // posted to the main thread, with the count read here before it goes down.
                final int shown = remainingSeconds;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaText.setText(shown + "s");
                    }
                });
                remainingSeconds--;
                // The task runs at 0 ms and then every 1000 ms. On the 61st run, about 60 s in,
                // remainingSeconds reaches -1, the timer is cancelled, ending its thread, and the
                // button is enabled again.
                if (remainingSeconds < 0) {
                    countdownTimer.cancel();
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getCaptchaText.setEnabled(true);
                            getCaptchaText.setText(R.string.account_get);
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Checks run in this order: phone empty, phone digits, captcha empty, password empty, network.
     * The first failure shows its message and stops; no request is sent.
     */
    private void register() {
        String countryCode = countryCodeText.getText().toString();
        String phone = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        // Each label is hidden once its check passes, so errors from earlier attempts clear as the
        // user fixes the fields in order.
        phoneErrorText.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(captcha)) {
            captchaErrorText.setText(R.string.account_captcha_empty);
            captchaErrorText.setVisibility(View.VISIBLE);
            return;
        }
        captchaErrorText.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(password)) {
            passwordErrorText.setText(R.string.account_password_empty);
            passwordErrorText.setVisibility(View.VISIBLE);
            return;
        }
        passwordErrorText.setVisibility(View.INVISIBLE);
        // The network is checked only after every field is valid, so field errors show even when
        // offline.
        if (!NetworkUtils.isNetworkAvailable(registerActivity)) {
            ToastUtils.show(registerActivity, R.string.account_not_net);
            return;
        }
        RegisterLogic.registerByPhone(countryCode, phone, captcha, password, new StringCallback() {
            // A new callback is made for each registration request, so these fields hold the state
            // of one request only.
            private Response lastResponse;
            private int statusCode;
            private String errorBody;

            @Override
            public boolean validateReponse(Response response, int id) {
                lastResponse = response;
                statusCode = response.code();
                // The body is closed once this background callback returns, so a 4xx body is read
                // here, for onError on the main thread.
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody responseBody = lastResponse.body();
                        if (responseBody != null) {
                            errorBody = responseBody.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.error(ex, TAG + " registerByPhoneCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, TAG + " registerByPhoneCaptcha onError: ");
                // A status of 0 (no response) or any 5xx status skips the field mapping and shows
                // the general request-error toast.
                if (statusCode >= 400 && statusCode < 500) {
                    switch (statusCode) {
                        // 400 maps to the already-registered phone error, 409 to the wrong-captcha
                        // error and 429 to the captcha-count error.
                        case 400:
                            phoneErrorText.setText(R.string.account_error_has_registered);
                            phoneErrorText.setVisibility(View.VISIBLE);
                            break;
                        case 409:
                            captchaErrorText.setText(R.string.account_captcha_error);
                            captchaErrorText.setVisibility(View.VISIBLE);
                            break;
                        case 429:
                            captchaErrorText.setText(R.string.account_captcha_count);
                            captchaErrorText.setVisibility(View.VISIBLE);
                            break;
                        // This branch is only reached after validateReponse read the error body. It
                        // is passed to the same JSON handler, so server codes such as -206 still
                        // map to field errors. An unreadable or empty body ends as the
                        // register-failed toast.
                        default:
                            handleRegisterResponse(errorBody);
                            break;
                    }
                } else {
                    ToastUtils.show(registerActivity, R.string.account_request_error);
                }
            }

            // Auto-login runs only when handleRegisterResponse found a successful registration.
            @Override
            public void onResponse(String response, int id) {
                // handleRegisterResponse runs first, so the result toast and any field errors show
                // before auto-login begins.
                if (handleRegisterResponse(response) && AccountConfig.getInstance().isAutoLogin()) {
                    // phone and password are the values read when the register button was tapped.
                    autoLogin(phone, password);
                }
            }
        });
    }

    /**
     * Returns whether the registration succeeded.
     */
    private boolean handleRegisterResponse(String response) {
        // Parses the server JSON. Status "1" counts as success and returns true; every other
        // status and any parse failure shows a message and returns false.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject resObj = new JSONObject(response);
                // optString returns an empty string when "status" is missing, so such a body falls
                // to the default case and shows the register-failed toast.
                String status = resObj.optString("status");
                if ("1".equals(status)) {
                    String data = resObj.optString("data");
                    if (data != null) {
                        ToastUtils.show(registerActivity, R.string.account_register_success);
                        if (!AccountConfig.getInstance().isAutoLogin()) {
                            // With auto-login on, the activity stays open so the login result can
                            // be shown and dispatched; otherwise it closes 2000 ms after the
                            // success toast.
                            ActivityNavigator.finishActivityDelayed(registerActivity, 2000);
                        }
                        return true;
                    }
                } else {
                    switch (status) {
                        // -206 and -208 show errors under the captcha and phone fields. -203, -202
                        // and -216 show toasts, and any other status shows the register-failed
                        // toast.
                        case "-206":
                            captchaErrorText.setText(R.string.account_captcha_error);
                            captchaErrorText.setVisibility(View.VISIBLE);
                            break;
                        case "-208":
                            phoneErrorText.setText(R.string.account_error_has_registered);
                            phoneErrorText.setVisibility(View.VISIBLE);
                            break;
                        case "-203":
                            ToastUtils.show(registerActivity, R.string.account_error_server);
                            break;
                        case "-202":
                            ToastUtils.show(registerActivity, R.string.account_error_param);
                            break;
                        case "-216":
                            ToastUtils.show(registerActivity, R.string.account_error_too_long);
                            break;
                        default:
                            ToastUtils.show(registerActivity, R.string.account_register_fail);
                            break;
                    }
                }
            } catch (Exception e) {
                // A body that is not valid JSON lands here, for example a 4xx body passed on from
                // onError.
                AppLogger.error(e, TAG + " parseResponse");
                ToastUtils.show(registerActivity, R.string.account_register_fail);
            }
        } else {
            ToastUtils.show(registerActivity, R.string.account_register_fail);
        }
        return false;
    }

    /**
     * Logs in with the phone and password just registered; only onResponse parses the result, and
     * any HTTP error shows the request-error toast.
     */
    private void autoLogin(String phone, String password) {
        LoginLogic.login(phone, password, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, TAG + " autoLoginByPassword onError: ");
                ToastUtils.show(registerActivity, R.string.account_request_error);
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * Status "1" shows the success toast and hands the "data" string to AccountObservable; any
     * other status, an empty body or a parse failure shows the login-failed toast.
     */
    private void handleLoginResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject resObj = new JSONObject(response);
                String status = resObj.optString("status");
                if ("1".equals(status)) {
                    String data = resObj.optString("data");
                    if (data != null) {
                        ToastUtils.showSuccess(registerActivity, R.string.account_login_success);
                        // The raw "data" string is passed on as it is; this class does not parse
                        // it.
                        AccountObservable.getInstance().dispatchEvent(data);
                    }
                } else {
                    ToastUtils.show(registerActivity, R.string.account_login_fail);
                }
            } catch (Exception e) {
                AppLogger.error(e, TAG + " parseResponse");
                ToastUtils.show(registerActivity, R.string.account_login_fail);
            }
        } else {
            ToastUtils.show(registerActivity, R.string.account_login_fail);
        }
    }


    /**
     * Ties a clear icon to an edit field: the icon shows only while the field has text, and
     * tapping it empties the field.
     */
    private void bindClearButton(final ImageView icon, final EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit. Tapping the icon sets empty text, which calls this watcher
                // again and hides the icon. Before the first change, the icon keeps whatever
                // visibility the layout gives it.
                icon.setVisibility(TextUtils.isEmpty(edit.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
            }
        });
    }
}
