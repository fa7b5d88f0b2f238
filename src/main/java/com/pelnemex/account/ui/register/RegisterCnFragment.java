/*
 * Registers a new account by phone number, captcha and password on a screen hosted by
 * AccountRegisterActivity. onCreateView inflates the layout, and initViews binds the fields and
 * click handlers; the shown country code comes first from CountryCodes and later from
 * StatusNotifier updates. Requesting a captcha checks the phone, starts a 60-second button
 * countdown on a static Timer and sends the request. register checks every field and sends them,
 * and error statuses from either call become field messages or toasts. A successful registration
 * closes the screen after a delay, or in debug mode starts a password login whose success is
 * passed to AccountObservable before the screen closes.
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
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnemex.account.AccountManager;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.logic.RegisterLogic;
import com.pelnemex.account.R;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountRegisterActivity;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.MainHandler;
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

public class RegisterCnFragment extends Fragment {

    /**
     * Prefix for every log message written by this fragment's callbacks.
     */
    private String tag = "RegisterCnFragment";

    private View rootView;

    /**
     * Set in onCreate by casting getActivity(), so this fragment must be hosted by
     * AccountRegisterActivity or that cast throws. It is the context for toasts, network checks
     * and navigation.
     */
    private AccountRegisterActivity activity;

    private LinearLayout countryCodeLayout;
    private TextView countryCodeText;

    private EditText phoneEdit;
    private TextView phoneErrorText;

    private EditText captchaEdit;
    private TextView captchaErrorText;

    private TextView getCaptchaButton;

    private EditText passwordEdit;
    private ImageView passwordToggleIcon;
    private TextView passwordErrorText;

    private TextView loginButton;

    private LinearLayout policyLayout;
    private TextView policyText;
    private ImageView policyCheckBox;

    private ImageView clearPhoneIcon;
    private ImageView clearPasswordIcon;

    /**
     * Static, so one countdown is shared by every instance of this fragment and can outlive any
     * one of them. startCountdown replaces it and onDestroy cancels it.
     */
    private static Timer captchaTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already set when onCreate runs, so the cast here sees the host
        // activity.
        activity = (AccountRegisterActivity) getActivity();
        // The observer is a field initializer, so it is already built when onCreate runs. It is
        // registered before any view exists, which is why update checks countryCodeText for null.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public void onDestroy() {
        // Unregisters the observer that onCreate added, so the notifier no longer updates this
        // fragment's views after it is destroyed.
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        // Because captchaTimer is static, this stops whatever countdown is running, whichever
        // instance started it.
        if (captchaTimer != null) {
            captchaTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows each country code pushed through StatusNotifier. It casts the argument to String, so
     * every notification must carry a String. Updates that arrive before onCreateView has run are
     * dropped.
     */
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeText != null) {
                String code = (String) arg;
                countryCodeText.setText(code);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is kept in rootView and all widget fields are bound from it before it is
        // returned.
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
     * Binds all widgets, hides the three error labels and wires the listeners. This must run
     * before any click or observer update uses the fields.
     */
    private void initViews(View rootView) {
        countryCodeLayout = rootView.findViewById(R.id.ll_country_code);
        countryCodeText = rootView.findViewById(R.id.tv_country_code);

        phoneEdit = rootView.findViewById(R.id.et_phone);
        phoneErrorText = rootView.findViewById(R.id.tv_phone_error);

        captchaEdit = rootView.findViewById(R.id.et_captcha);
        captchaErrorText = rootView.findViewById(R.id.tv_captcha_error);

        getCaptchaButton = rootView.findViewById(R.id.tv_get);

        passwordEdit = rootView.findViewById(R.id.et_set_password);
        passwordToggleIcon = rootView.findViewById(R.id.iv_set_pwd_icon);
        passwordErrorText = rootView.findViewById(R.id.tv_set_password_error);

        loginButton = rootView.findViewById(R.id.tv_login);

        policyLayout = rootView.findViewById(R.id.ll_policy);
        policyCheckBox = rootView.findViewById(R.id.iv_check_box);
        policyText = rootView.findViewById(R.id.tv_policy);

        clearPhoneIcon = rootView.findViewById(R.id.iv_clear_phone_icon);
        clearPasswordIcon = rootView.findViewById(R.id.iv_clear_pwd_icon);

        phoneErrorText.setVisibility(View.INVISIBLE);
        captchaErrorText.setVisibility(View.INVISIBLE);
        passwordErrorText.setVisibility(View.INVISIBLE);
        // The policy box starts checked. After that, the policy listener keeps the register button
        // enabled only while the box is checked.
        policyCheckBox.setSelected(true);


        countryCodeLayout.setOnClickListener(countryCodeClickListener);
        getCaptchaButton.setOnClickListener(getCaptchaClickListener);
        loginButton.setOnClickListener(registerClickListener);
        policyCheckBox.setOnClickListener(policyCheckListener);
        // Each clear icon is tied to its own field. The captcha field gets none.
        bindClearIcon(clearPhoneIcon, phoneEdit);
        bindClearIcon(clearPasswordIcon, passwordEdit);
        // Flips between the two transformation methods. The icon set afterwards matches the new
        // state: the hide icon after hiding and the show icon after showing.
        passwordToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordVisible()) {
                    hidePassword();
                    passwordToggleIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    passwordToggleIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });

        // The initial icon means "hidden". isPasswordVisible reads the field's actual
        // transformation method, so the first tap goes by the field's state, not the icon.
        passwordToggleIcon.setImageResource(R.mipmap.account_hide_pwd);
        // Each field gets the default typeface, so all fields share one font whatever their input
        // type.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        phoneEdit.setTypeface(Typeface.DEFAULT);
        // HideReturnsTransformationMethod shows the phone and captcha as typed. It is the same
        // class isPasswordVisible uses to mean "visible".
        phoneEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaEdit.setTypeface(Typeface.DEFAULT);
        captchaEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Starting value only. Later changes come through countryCodeObserver.
        countryCodeText.setText(CountryCodes.getCurrentCode());

        // getActivity() can be null if the fragment is detached. In that case the policy text
        // keeps its layout value.
        if (getActivity() != null) {
            PolicyUtil.applyPolicyText(getActivity(), policyText);
        }

        // 设置登录按钮的背景图片
        int buttonBackground = AccountManager.getInstance().getButtonBackground();
        // Zero is not a valid resource id, so it means no custom background was set and the
        // layout's own background stays.
        if (buttonBackground != 0) {
            loginButton.setBackgroundResource(buttonBackground);
        }
    }

    /**
     * The password counts as visible only when the field uses HideReturnsTransformationMethod. Any
     * other method, including a null one or PasswordTransformationMethod, counts as hidden.
     */
    private boolean isPasswordVisible() {
        TransformationMethod method = passwordEdit.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    private void showPassword() {
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Changing the transformation method resets the cursor, so it is moved back to the end of
        // the text. Both show and hide do this.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    private void hidePassword() {
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    public static Fragment newInstance() {
        return new RegisterCnFragment();
    }

    private View.OnClickListener countryCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the code now shown, as a CharSequence under "default_key", to the country
            // selection screen.
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            intent.putExtra(
                    "default_key",
                    countryCodeText.getText()
            );
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };

    private View.OnClickListener getCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestCaptcha();
        }
    };

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            register();
        }
    };


    private View.OnClickListener policyCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the box and mirrors its new state into the register button. Unchecking
            // disables registration.
            policyCheckBox.setSelected(!policyCheckBox.isSelected());
            loginButton.setEnabled(policyCheckBox.isSelected());
        }
    };

    /**
     * Checks run in this order: empty phone, non-digit phone, no network. The first failure
     * returns before the countdown or the request. Only digits are checked, not length, and the
     * country code is sent as shown.
     */
    private void requestCaptcha() {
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

        // The phone error is cleared only once the phone passes both checks. An earlier error
        // stays visible while the user keeps typing.
        phoneErrorText.setVisibility(View.INVISIBLE);
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }

        // The countdown starts before the request is sent, so the button stays locked for the full
        // 60 s even if the request fails.
        startCountdown();

        LoginLogic.sendPhoneCaptcha(countryCode, phone, LoginLogic.SceneType.register, new StringCallback() {
            // Set in validateReponse when a response arrives. If the call fails before any
            // response, such as with no connection, it stays 0 and onError takes the default
            // branch.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " getPhoneCaptcha onError: " + statusCode);
                // Maps the HTTP status for the register scene. 400 shows "already registered"
                // under the phone, 429 shows the too-many-captchas message under the captcha, and
                // any other code, such as 500 or 0, shows the general request error toast.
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
                        ToastUtils.show(activity, R.string.account_request_error);
                        break;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Success is only logged. The button keeps counting down until the timer restores
                // it.
                AppLogger.debug(tag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * Disables the captcha button and counts down once per second, starting at once. Ticks run at
     * 0 s through 60 s, with secondsLeft going 60 to 59 up to 0 to -1. On the 61st tick, at about
     * 60 s, the task cancels the timer and restores the button. Label changes are posted to the
     * main thread because TimerTask runs on the timer's own thread; each posts the value read
     * before its decrement.
     */
    private void startCountdown() {
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setText("60s");

        // Cancelling any running countdown first stops two tasks from writing to the button. For
        // example, a second tap after the first countdown ends starts a new one from 60.
        if (captchaTimer != null) {
            captchaTimer.cancel();
            captchaTimer = null;
        }
        captchaTimer = new Timer();
        captchaTimer.schedule(new TimerTask() {
            private int secondsLeft = 60;

            @Override
            public void run() {
                // Copied into a final local so the posted Runnable shows this tick's value even
                // after the decrement below runs.
                final int shown = secondsLeft;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setText(shown + "s");
                    }
                });

                secondsLeft--;
                if (secondsLeft < 0) {
                    // Cancelling the Timer, not only the task, also ends its thread.
                    captchaTimer.cancel();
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
     * The fields are read once here. phone and password are final because the debug auto-login in
     * the callback reuses them.
     */
    private void register() {
        String countryCode = countryCodeText.getText().toString();
        final String phone = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        // Checks run phone, then captcha, then password, and the first failure stops there. Each
        // label passed is cleared, so only the first failing field shows an error. The captcha and
        // password are checked only for being non-empty.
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

        // The network check comes after field checks, so field errors show even when offline.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }

        RegisterLogic.registerByPhone(countryCode, phone, captcha, password, new StringCallback() {
            // Stays 0 if no response arrives. onError then treats it as outside 400 to 499 and
            // shows the general request error toast.
            private int statusCode;
            // Filled only for 4xx responses and only when the body read succeeds. The default
            // branch of onError parses it.
            private String responseRaw;

            // Keeps the status, and for 4xx codes the body text, so onError can parse the body for
            // 4xx codes that have no specific case. The body is read here, on the network thread,
            // because the network layer closes it before onError runs.
            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            responseRaw = body.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.error(ex, tag + " registerByPhoneCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " registerByPhoneCaptcha onError: ");

                // Any code outside 400 to 499, including 0 for no response and every 5xx, gets the
                // general toast. For example, 503 shows the toast, while 404 falls to the default
                // branch below.
                if (statusCode < 400 || statusCode >= 500){
                    ToastUtils.show(activity, R.string.account_request_error);
                }else {
                    switch (statusCode){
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
                        // Other 4xx responses may still carry the usual JSON status body, so it is
                        // parsed in the same way as a success. validateReponse, which sets every
                        // 4xx status, has read it into responseRaw. If that read failed,
                        // responseRaw stays null and the register-fail toast is shown.
                        default:
                            handleRegisterResponse(responseRaw);
                            break;
                    }
                }
            }

            // In debug mode a successful registration is followed by a password login with the
            // phone number as the username. That login closes the screen instead of the delayed
            // finish. A failure status in the body is no successful registration.
            @Override
            public void onResponse(String response, int id) {
                if (handleRegisterResponse(response) && AccountManager.getInstance().isDebugEnabled()){
                    autoLoginByPassword(phone, password);
                }
            }
        });
    }

    /**
     * Handles the JSON body with a "status" field, where "1" means success. Negative codes are
     * mapped to a field error or a toast, and unknown codes and JSON that cannot be parsed show
     * the register-fail toast. Returns true only for status "1".
     */
    private boolean handleRegisterResponse(String response) {
        // Null or empty input, including an unread error body, counts as failure with the
        // register-fail toast.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.show(activity, R.string.account_register_fail);
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString gives "" when "status" is missing, so a body without it goes to the
            // default case below.
            String status = jsonObject.optString("status");
            if ("1".equals(status)) {
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.show(activity, R.string.account_register_success);
                    // In debug mode the screen stays open here, so the auto-login started by
                    // onResponse can run.
                    if (!AccountManager.getInstance().isDebugEnabled()){
                        ActivityNavigator.finishActivityDelayed(activity, 2000);
                    }
                }
                return true;
            } else {
                // Example: a body of {"status":"-206"} shows the captcha error under the captcha
                // field and the method returns false. {"status":"-208"} marks the phone as already
                // registered.
                switch (status) {
                    case "-206":
                        captchaErrorText.setText(R.string.account_captcha_error);
                        captchaErrorText.setVisibility(View.VISIBLE);
                        break;

                    case "-208":
                        phoneErrorText.setText(R.string.account_error_has_registered);
                        phoneErrorText.setVisibility(View.VISIBLE);
                        break;

                    case "-216":
                        ToastUtils.show(activity, R.string.account_error_too_long);
                        break;

                    case "-202":
                        ToastUtils.show(activity, R.string.account_error_param);
                        break;

                    case "-203":
                        ToastUtils.show(activity, R.string.account_error_server);
                        break;

                    default:
                        ToastUtils.show(activity, R.string.account_register_fail);
                        break;
                }
            }
        } catch (Exception e) {
            AppLogger.error(e, tag + " parseResponse");
            ToastUtils.show(activity, R.string.account_register_fail);
        }
        return false;
    }


    /**
     * Called only from the register callback, and only in debug mode after a successful
     * registration.
     */
    private void autoLoginByPassword(String username, String password) {
        // The phone number is sent as the username without the country code.
        LoginLogic.login(username, password, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " autoLoginByPassword onError: ");
                // Any failure, with or without a response, shows the general request error toast
                // and leaves the screen open.
                ToastUtils.show(activity, R.string.account_request_error);
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * On status "1", the "data" value is passed to AccountObservable listeners, and the screen then
     * closes after 500 ms. Any other status shows the login-fail toast.
     */
    private void handleLoginResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            ToastUtils.show(activity, R.string.account_login_fail);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("1".equals(status)) {
                String data = jsonObject.optString("data");
                // A status "1" with empty "data" shows nothing, dispatches nothing and leaves the
                // screen open.
                if (!TextUtils.isEmpty(data)) {
                    ToastUtils.showSuccess(activity, R.string.account_login_success);
                    // Listeners get the data before the delayed finish starts, so they receive it
                    // while the activity is still open.
                    AccountObservable.getInstance().dispatchEvent(data);
                    ActivityNavigator.finishActivityDelayed(activity, 500);
                }
            } else {
                ToastUtils.show(activity, R.string.account_login_fail);
            }
        } catch (Exception e) {
            AppLogger.error(e, tag + " parseResponse");
            ToastUtils.show(activity, R.string.account_login_fail);
        }
    }

    /**
     * Shows the clear icon only while the field has text, and clears the field when the icon is
     * tapped. Until the first text change, the icon keeps its visibility from the layout.
     */
    private void bindClearIcon(final ImageView clearIcon, final EditText text) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s. Both give the same text at this point, so
                // the icon is GONE only when the field is empty.
                clearIcon.setVisibility(TextUtils.isEmpty(text.getText()) ? View.GONE :
                        View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers onTextChanged above, which hides the icon.
                text.setText("");
            }
        });
    }

}
