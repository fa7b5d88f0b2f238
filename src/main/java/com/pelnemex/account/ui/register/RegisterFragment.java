/*
 * Runs the account registration screen, with a phone tab (country code, number, SMS captcha,
 * password) and an email tab (address, password, confirmation). Each tab's submit path checks its
 * fields locally in a fixed order and stops at the first problem. It then calls RegisterLogic, or
 * LoginLogic for the captcha, and turns the HTTP code or the JSON "status" field into a field
 * error or a toast. isPhoneMode picks which path the shared submit button runs. On success the
 * hosting activity is finished after a delay, or in debug mode the same credentials are logged in
 * first. countryCodeObserver is registered in onCreate, before the views exist, so it checks for a
 * null view before writing.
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

import com.pelnemex.account.R;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.logic.RegisterLogic;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountRegisterActivity;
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
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 注册Fragment
 */
public class RegisterFragment extends Fragment {
    /**
     * Cast from getActivity() in onCreate and used as the Context for toasts, network checks and
     * navigation; the cast throws ClassCastException if this fragment is hosted by any other
     * activity.
     */
    private AccountRegisterActivity activity;
    /**
     * Prefix for every AppLogger message written by the network callbacks and JSON parsers below.
     */
    private String tag = "RegisterFragment";
    private View rootView;
    private TextView phoneTab;
    private TextView emailTab;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout policyLayout;
    private LinearLayout countryCodeLayout;
    /**
     * Static, so one captcha countdown is shared by every instance of this class; startCountdown
     * replaces it and onDestroy cancels it.
     */
    private static Timer countdownTimer;
    /**
     * Chooses registerByPhone or registerByEmail when the submit button is tapped, and chooses the
     * field that gets the "-208" error in parseRegisterResponse. It is read when a response
     * arrives, so it follows the tab shown at that moment, not the one shown when the request was
     * sent.
     */
    private boolean isPhoneMode = true;
    /**
     * Although named loginView, this button submits the registration through onRegisterClick, and
     * the policy check box enables or disables it.
     */
    private TextView loginView;
    private TextView getCaptchaButton;
    private ImageView checkBox;
    private TextView countryCodeText;
    private ImageView setPwdIcon;
    private ImageView confirmPwdIcon;
    private ImageView clearEmailIcon;
    private ImageView clearEmailPwdIcon;
    private ImageView clearConfirmPwdIcon;
    private ImageView clearPhoneIcon;
    private ImageView clearPhonePwdIcon;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText phoneEdit;
    private EditText captchaEdit;
    private EditText setPasswordEdit;
    private TextView emailError;
    private TextView passwordError;
    private TextView confirmPasswordError;
    private TextView phoneError;
    private TextView captchaError;
    private TextView setPasswordError;
    private ImageView pwdIcon;
    private TextView policyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once here, so the field is set before any click handler or network callback can
        // use it.
        activity = (AccountRegisterActivity) getActivity();

        // Registered before onCreateView runs, so a notification can arrive while countryCodeText
        // is still null; the observer checks for that.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the shared notifier so it no longer holds this fragment once it is
        // destroyed.
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        // Stops any running captcha countdown so its thread does not keep posting label updates to
        // a dead view.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with a null parent, so the returned view is attached by the fragment framework
        // rather than by the inflater.
        rootView = inflater.inflate(R.layout.layout_account_register, null);
        bindViews(rootView);
        // Needs bindViews to have run first, since it writes to the tab and layout views. Each new
        // view therefore starts on the phone tab with isPhoneMode set to true, whatever tab was
        // shown before.
        showPhoneTab();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adds nothing to the base behaviour; all view setup happens in onCreateView through
        // bindViews.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates; visibility changes do not touch this fragment's state.
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void bindViews(View view) {
        // Finds every view once and keeps it in a field, so later handlers read those fields and
        // do not look views up again.
        phoneTab = view.findViewById(R.id.tv_tab_phone);
        emailTab = view.findViewById(R.id.tv_tab_email);
        phoneLayout = view.findViewById(R.id.ll_phone);
        countryCodeLayout = view.findViewById(R.id.ll_country_code);
        countryCodeText = view.findViewById(R.id.tv_country_code);
        phoneEdit = view.findViewById(R.id.et_phone);
        phoneError = view.findViewById(R.id.tv_phone_error);
        captchaEdit = view.findViewById(R.id.et_captcha);
        captchaError = view.findViewById(R.id.tv_captcha_error);
        getCaptchaButton = view.findViewById(R.id.tv_get);
        setPasswordEdit = view.findViewById(R.id.et_set_password);
        setPwdIcon = view.findViewById(R.id.iv_set_pwd_icon);
        setPasswordError = view.findViewById(R.id.tv_set_password_error);
        clearPhoneIcon = view.findViewById(R.id.iv_clear_phone_icon);
        clearPhonePwdIcon = view.findViewById(R.id.iv_clear_phone_pwd_icon);
        emailLayout = view.findViewById(R.id.ll_email);
        emailEdit = view.findViewById(R.id.et_email);
        emailError = view.findViewById(R.id.tv_email_error);
        passwordEdit = view.findViewById(R.id.et_password);
        pwdIcon = view.findViewById(R.id.iv_pwd_icon);
        passwordError = view.findViewById(R.id.tv_password_error);
        confirmPasswordEdit = view.findViewById(R.id.et_confirm_password);
        confirmPwdIcon = view.findViewById(R.id.iv_confirm_pwd_icon);
        confirmPasswordError = view.findViewById(R.id.tv_confirm_password_error);
        clearEmailIcon = view.findViewById(R.id.iv_clear_email_icon);
        clearEmailPwdIcon = view.findViewById(R.id.iv_clear_email_pwd_icon);
        clearConfirmPwdIcon = view.findViewById(R.id.iv_clear_confirm_pwd_icon);
        loginView = view.findViewById(R.id.tv_login);
        policyLayout = view.findViewById(R.id.ll_policy);
        checkBox = view.findViewById(R.id.iv_check_box);
        policyText = view.findViewById(R.id.tv_policy);

        // INVISIBLE rather than GONE keeps the space for each error line, so showing an error
        // later does not shift the form.
        phoneError.setVisibility(View.INVISIBLE);
        captchaError.setVisibility(View.INVISIBLE);
        setPasswordError.setVisibility(View.INVISIBLE);
        emailError.setVisibility(View.INVISIBLE);
        passwordError.setVisibility(View.INVISIBLE);
        confirmPasswordError.setVisibility(View.INVISIBLE);
        // The policy box starts checked, and onCheckBoxClick ties the submit button's enabled
        // state to it.
        checkBox.setSelected(true);

        // Submit, tab and captcha actions run through listener fields declared further down; those
        // are initialised with the instance, so they already exist here.
        phoneTab.setOnClickListener(onPhoneTabClick);
        emailTab.setOnClickListener(onEmailTabClick);
        countryCodeLayout.setOnClickListener(onCountryCodeClick);
        getCaptchaButton.setOnClickListener(onGetCaptchaClick);
        loginView.setOnClickListener(onRegisterClick);
        checkBox.setOnClickListener(onCheckBoxClick);

        // Flips the phone tab's password between masked and plain, based on the field's current
        // transformation method rather than on a stored flag, and sets the icon to match.
        setPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSetPasswordVisible()) {
                    hideSetPassword();
                    setPwdIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showSetPassword();
                    setPwdIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // Starts on the hidden icon; the field's own masking comes from the layout until the first
        // tap changes it.
        setPwdIcon.setImageResource(R.mipmap.account_hide_pwd);
        // Each field is given the default typeface explicitly, so plain and masked fields look the
        // same whatever input type the layout sets.
        setPasswordEdit.setTypeface(Typeface.DEFAULT);
        phoneEdit.setTypeface(Typeface.DEFAULT);
        // The phone and captcha fields get a non-masking transformation, so their digits stay
        // readable even if the layout marks them as password-style input.
        phoneEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaEdit.setTypeface(Typeface.DEFAULT);
        captchaEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Pairs each clear icon with its field: the icon shows only while that field has text, and
        // tapping it empties the field.
        bindClearButton(clearPhoneIcon, phoneEdit);
        bindClearButton(clearPhonePwdIcon, setPasswordEdit);
        bindClearButton(clearEmailIcon, emailEdit);
        bindClearButton(clearEmailPwdIcon, passwordEdit);
        bindClearButton(clearConfirmPwdIcon, confirmPasswordEdit);

        // Same toggle as the phone password, for the email tab's password field.
        pwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordVisible()) {
                    hidePassword();
                    pwdIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    pwdIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // Same toggle for the email tab's confirmation field; its show and hide helpers also move
        // the cursor to the end.
        confirmPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfirmPasswordVisible()) {
                    hideConfirmPassword();
                    confirmPwdIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showConfirmPassword();
                    confirmPwdIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // Both email-tab icons start in the hidden state, as on the phone tab.
        pwdIcon.setImageResource(R.mipmap.account_hide_pwd);
        confirmPwdIcon.setImageResource(R.mipmap.account_hide_pwd);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        emailEdit.setTypeface(Typeface.DEFAULT);
        emailEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());


        // Fills in the current country code at creation; later changes arrive only through
        // countryCodeObserver.
        countryCodeText.setText(CountryCodes.getCurrentCode());
        // Skipped when the fragment has no activity, so the policy text then stays as the layout
        // sets it.
        if (getActivity() != null) {
            PolicyUtil.applyPolicyText(getActivity(), policyText);
        }

        // A value of 0 means no custom background, so the button keeps the one set in the layout.
        int buttonBackground = com.pelnemex.account.AccountManager.getInstance().getButtonBackground();
        if (buttonBackground != 0) {
            loginView.setBackgroundResource(buttonBackground);
        }
    }

    /**
     * Receives country code changes from StatusNotifier and shows them. The argument is cast to
     * String, so a notification with any other payload type would throw here.
     */
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Null until onCreateView has run, because the observer is registered in onCreate.
            if (countryCodeText != null) {
                String areaCode = (String) arg;
                countryCodeText.setText(areaCode);
            }
        }
    };

    /**
     * 手机tab界面
     */
    private void showPhoneTab() {
        // Disabling the selected tab stops it from being clicked again; the other tab stays
        // enabled, so only a real switch calls these methods.
        isPhoneMode = true;
        phoneTab.setSelected(true);
        phoneTab.setEnabled(false);
        emailTab.setSelected(false);
        emailTab.setEnabled(true);

        phoneLayout.setVisibility(View.VISIBLE);
        // GONE removes the hidden tab's form from the layout completely, unlike the error labels,
        // which only become invisible.
        emailLayout.setVisibility(View.GONE);
    }

    /**
     * 邮箱tab界面
     */
    private void showEmailTab() {
        // Mirrors showPhoneTab. Field contents and error labels on both tabs are left as they are,
        // so switching back shows the earlier input and errors.
        isPhoneMode = false;
        phoneTab.setSelected(false);
        phoneTab.setEnabled(true);
        emailTab.setSelected(true);
        emailTab.setEnabled(false);

        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Visible means the field is using HideReturnsTransformationMethod. A null method or
     * PasswordTransformationMethod both count as hidden.
     */
    private boolean isSetPasswordVisible() {
        TransformationMethod method = setPasswordEdit.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    private void showSetPassword() {
        setPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hideSetPassword() {
        setPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private boolean isPasswordVisible() {
        TransformationMethod method = passwordEdit.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    private void showPassword() {
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hidePassword() {
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private boolean isConfirmPasswordVisible() {
        TransformationMethod method = confirmPasswordEdit.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    /**
     * Changing the transformation method re-sets the field's text, so the cursor is put back at
     * the end after each switch.
     */
    private void showConfirmPassword() {
        confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().toString().length());
    }

    private void hideConfirmPassword() {
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().toString().length());
    }

    /**
     * 创建新的实例
     */
    public static Fragment newInstance() {
        // Takes no arguments; all the state the fragment needs comes from its views and from
        // singletons.
        return new RegisterFragment();
    }

    private View.OnClickListener onPhoneTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhoneTab();
        }
    };
    private View.OnClickListener onEmailTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEmailTab();
        }
    };
    private View.OnClickListener onCountryCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current code is passed under "default_key" so the picker can preselect it. The
            // chosen value is not read back here; within this class countryCodeText changes only
            // in bindViews and countryCodeObserver.
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };
    private View.OnClickListener onGetCaptchaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestPhoneCaptcha();
        }
    };
    /**
     * Decided at tap time from isPhoneMode, so the tab on screen picks which fields are checked
     * and sent.
     */
    private View.OnClickListener onRegisterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPhoneMode) {
                registerByPhone();
            } else {
                registerByEmail();
            }
        }
    };
    private View.OnClickListener onCheckBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the box and makes the submit button follow it, so with the box unchecked a
            // registration cannot be started.
            checkBox.setSelected(!checkBox.isSelected());
            loginView.setEnabled(checkBox.isSelected());
        }
    };

    /**
     * 发送手机验证码
     */
    private void requestPhoneCaptcha() {
        // The country code is read from the label, so it is whatever was last set there by
        // bindViews or the observer.
        String countryCode = countryCodeText.getText().toString();
        String phone = phoneEdit.getText().toString();

        // Checks come in order: empty first, then digits only. A non-digit entry such as "138-00"
        // shows the illegal-number message.
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);

            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);

            return;
        }
        // Cleared only after both checks pass, so a corrected number removes an earlier error.
        phoneError.setVisibility(View.INVISIBLE);

        // No countdown starts when offline, so the button stays usable once the connection is
        // back.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showShort(activity, R.string.account_not_net);

            return;
        }

        // The countdown starts before the request is sent, so the button stays locked for the full
        // minute even if the request then fails.
        startCountdown();
        LoginLogic.sendPhoneCaptcha(countryCode, phone, LoginLogic.SceneType.register, new StringCallback() {
            private int statusCode;

            // onError receives no Response, so the HTTP code is captured here. The result of super
            // is returned unchanged, so success and error routing stay the same. If no response
            // ever arrives, statusCode stays 0.
            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, tag + " getPhoneCaptcha onError: " + statusCode);
                // statusCode is 0 when no response arrived, for example after a connection
                // failure, and falls to the generic toast. A 400 is shown as the number already
                // being registered, and a 429 as too many captcha requests.
                switch (statusCode) {
                    case 400:
                        phoneError.setText(R.string.account_error_has_registered);
                        phoneError.setVisibility(View.VISIBLE);
                        break;
                    case 429:
                        captchaError.setText(R.string.account_captcha_count);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showShort(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                AppLogger.log(tag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * 开始1分钟计时
     */
    private void startCountdown() {
        // Disabled at once, so a second tap cannot reach requestPhoneCaptcha while the countdown
        // runs.
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setText("60s");

        // Any earlier timer is cancelled first, so two countdowns never write to the same button.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // Runs at once and then every 1000 ms. The label goes 60s, 59s ... 0s over 61 ticks. After
        // 0 is posted, secondsLeft drops to -1, the task cancels the timer and re-enables the button,
        // roughly a minute after the tap.
        countdownTimer.schedule(new TimerTask() {
            private int secondsLeft = 60;

            @Override
            public void run() {
                // The Timer thread may not touch views, so every UI change is posted to the main
                // thread. secondsLeft is read here when the Runnable is posted, before the decrement.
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
     * 通过手机注册
     */
    private void registerByPhone() {
        // All four inputs are read up front. phone and password are final because the response
        // callback passes them to autoLogin.
        String countryCode = countryCodeText.getText().toString();
        final String phone = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        final String password = setPasswordEdit.getText().toString();

        // Checks run phone empty, phone digits, captcha empty, password empty, then network. Each
        // check that passes hides its own error. With a valid phone and an empty captcha, for
        // example, the phone error is hidden, the captcha error is shown, and the password error
        // keeps whatever state it had.
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);

            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);

            return;
        }
        // Hidden only after both phone checks pass, so a later failure on another field does not
        // leave a stale phone error.
        phoneError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);

            return;
        }
        captchaError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(password)) {
            setPasswordError.setText(R.string.account_password_empty);
            setPasswordError.setVisibility(View.VISIBLE);

            return;
        }
        setPasswordError.setVisibility(View.INVISIBLE);

        // Checked last, so every field error is shown before a missing connection is reported.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showShort(activity, R.string.account_not_net);

            return;
        }

        // Success and error are split by validateReponse: a 2xx code goes to onResponse with the
        // body, and any other code goes to onError with statusCode and, for 4xx, errorBody already
        // set.
        RegisterLogic.registerByPhone(countryCode, phone, captcha, password, new StringCallback() {
            private int statusCode;
            private String errorBody;

            // Keeps the code, and for 4xx codes the server's body, so onError can parse the body
            // for 4xx codes that have no case of their own. The body is read here, on the network
            // thread, because the network layer closes it before onError runs.
            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            errorBody = body.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex, tag + " registerByPhoneCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, tag + " registerByPhoneCaptcha onError: ");
                // Anything outside 400 to 499, including 0 when no response came, 302 or 503, gets
                // the generic request-error toast.
                if (statusCode < 400 || statusCode >= 500) {
                    ToastUtils.showShort(activity, R.string.account_request_error);
                } else {
                    // The phone flow handles three specific 4xx codes. A 404, for example, falls
                    // to default and its body is parsed as if it were a success response.
                    switch (statusCode) {
                        case 400:
                            phoneError.setText(R.string.account_error_has_registered);
                            phoneError.setVisibility(View.VISIBLE);
                            break;
                        case 409:
                            captchaError.setText(R.string.account_captcha_error);
                            captchaError.setVisibility(View.VISIBLE);
                            break;
                        case 429:
                            captchaError.setText(R.string.account_captcha_count);
                            captchaError.setVisibility(View.VISIBLE);
                            break;
                        // Other 4xx codes still carry a JSON body, read in validateReponse, and it
                        // is passed through the same status mapping as a success response. If the
                        // read failed, errorBody stays null and parseRegisterResponse shows the
                        // generic failure toast.
                        default:
                            parseRegisterResponse(errorBody);
                            break;
                    }
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Only a registration the body reports as successful is followed by the login.
                if (parseRegisterResponse(response)
                        && com.pelnemex.account.AccountManager.getInstance().isDebugEnabled()) {
                    autoLogin(phone, password);
                }
            }
        });
    }

    /**
     * 通过邮箱注册
     */
    private void registerByEmail() {
        // password is final for the autoLogin call in the response callback; email is effectively
        // final and can be captured as well.
        String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();

        // Checks run email empty, email format, password empty, confirmation empty, match, then
        // network, and each stops at the first failure.
        if (TextUtils.isEmpty(email)) {
            emailError.setText(R.string.account_email_empty);
            emailError.setVisibility(View.VISIBLE);

            return;
        }
        if (!ValidationUtil.isEmail(email)) {
            emailError.setText(R.string.account_email_illegal);
            emailError.setVisibility(View.VISIBLE);

            return;
        }
        emailError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(password)) {
            passwordError.setText(R.string.account_password_empty);
            passwordError.setVisibility(View.VISIBLE);

            return;
        }
        passwordError.setVisibility(View.INVISIBLE);

        // The confirmation check only tests for empty; the match test comes next, so both fields
        // must be non-empty first.
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordError.setText(R.string.account_password_empty);
            confirmPasswordError.setVisibility(View.VISIBLE);

            return;
        }
        confirmPasswordError.setVisibility(View.INVISIBLE);

        // A mismatch marks both fields. For example, "abc123" against "abc124" shows the
        // same-password message under each.
        if (!password.equals(confirmPassword)) {
            passwordError.setText(R.string.account_password_same);
            passwordError.setVisibility(View.VISIBLE);

            confirmPasswordError.setText(R.string.account_password_same);
            confirmPasswordError.setVisibility(View.VISIBLE);

            return;
        }
        // Cleared again because the password error was shown by the mismatch check and must go
        // once the two fields match.
        passwordError.setVisibility(View.INVISIBLE);
        confirmPasswordError.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showShort(activity, R.string.account_not_net);

            return;
        }

        // The email flow sends no captcha, so this method has no step that calls a captcha
        // request.
        RegisterLogic.registerByEmail(email, null, password, new StringCallback() {
            private int statusCode;
            private String errorBody;

            // As in registerByPhone, a 4xx body is read here, before the network layer closes it.
            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            errorBody = body.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex, tag + " registerByEmailCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, tag + " registerByEmailCaptcha onError: ");
                // Same split as the phone flow: codes outside 4xx, or no response at all, only get
                // the generic toast.
                if (statusCode < 400 || statusCode >= 500) {
                    ToastUtils.showShort(activity, R.string.account_request_error);
                } else {
                    // Only 400 is handled here, as the email already being registered. Every other
                    // 4xx, including 409 and 429, goes through parseRegisterResponse with the
                    // saved body.
                    switch (statusCode) {
                        case 400:
                            emailError.setText(R.string.account_error_has_registered);
                            emailError.setVisibility(View.VISIBLE);
                            break;
                        default:
                            parseRegisterResponse(errorBody);
                            break;
                    }
                }
            }

            @Override
            public void onResponse(String response, int id) {
                if (parseRegisterResponse(response)
                        && com.pelnemex.account.AccountManager.getInstance().isDebugEnabled()) {
                    autoLogin(email, password);
                }
            }
        });
    }

    /**
     * Maps the server's "status" field to UI feedback. "1" is success and any other value is an
     * error code. An empty or null body, or one that is not JSON, shows the register-failure
     * toast. Returns true only for status "1".
     */
    private boolean parseRegisterResponse(String response) {
        // Reached with a null body when the 4xx body could not be read, so that case also ends in
        // the register-failure toast.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showShort(activity, R.string.account_register_fail);

            return false;
        }

        try {
            // A body that is not a JSON object throws here and lands in the catch, which shows the
            // failure toast and returns false.
            JSONObject json = new JSONObject(response);
            // optString gives an empty string for a missing key, so status is never null. A body
            // without "status" reaches the default case of the switch below.
            String status = json.optString("status");
            if ("1".equals(status)) {
                String data = json.optString("data");
                // optString does not return null, so this test passes whenever status is "1" and
                // the success toast is shown even when "data" is missing.
                if (data != null) {
                    ToastUtils.showShort(activity, R.string.account_register_success);

                    // Outside debug mode the screen closes 2000 ms after the success toast. In
                    // debug mode it stays open, and autoLogin closes it after the login succeeds.
                    if (!com.pelnemex.account.AccountManager.getInstance().isDebugEnabled()) {
                        ActivityNavigator.finishActivityDelayed(activity,2000);
                    }
                }
                return true;
            } else {
                // Each known server code is routed to the field it concerns; codes without a field
                // get a toast, and unknown codes get the generic failure toast.
                switch (status) {
                    case "-206":
                        captchaError.setText(R.string.account_captcha_error);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    case "-208":
                        // Uses the tab shown when the response is handled, so the error appears
                        // under the phone number or under the email address.
                        if (isPhoneMode) {
                            phoneError.setText(R.string.account_error_has_registered);
                            phoneError.setVisibility(View.VISIBLE);
                        } else {
                            emailError.setText(R.string.account_error_has_registered);
                            emailError.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Marks passwordError and confirmPasswordError, the email tab's fields,
                    // whichever tab is active.
                    case "-214":
                        passwordError.setText(R.string.account_password_same);
                        passwordError.setVisibility(View.VISIBLE);

                        confirmPasswordError.setText(R.string.account_password_same);
                        confirmPasswordError.setVisibility(View.VISIBLE);
                        break;
                    case "-203":
                        ToastUtils.showShort(activity, R.string.account_error_server);
                        break;
                    case "-202":
                        ToastUtils.showShort(activity, R.string.account_error_param);
                        break;
                    case "-216":
                        ToastUtils.showShort(activity, R.string.account_error_too_long);
                        break;
                    default:
                        ToastUtils.showShort(activity, R.string.account_register_fail);
                        break;
                }
            }
        } catch (Exception e) {
            // Also catches a JSONException from a malformed body, so a bad response shows the
            // failure toast instead of crashing.
            AppLogger.logError(e, tag + " parseResponse");
            ToastUtils.showShort(activity, R.string.account_register_fail);
        }
        // Reached for every non-success status and for any exception, so only status "1" returns
        // true.
        return false;
    }

    /**
     * 通过用户名和密码登录
     */
    private void autoLogin(String account, String password) {
        // The account is the raw phone number without its country code, or the email address,
        // exactly as the user typed it.
        LoginLogic.login(account, password, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Any login failure, whatever its HTTP code, shows the same generic request-error
                // toast.
                AppLogger.logError(e, tag + " autoLoginByPassword onError: ");
                ToastUtils.showShort(activity, R.string.account_request_error);
            }

            @Override
            public void onResponse(String response, int id) {
                // A 2xx login response is passed on to be checked for its own status and data.
                parseLoginResponse(response);
            }
        });
    }

    /**
     * Mirrors parseRegisterResponse's structure but has no per-code handling: anything but status
     * "1" shows the login-failure toast.
     */
    private void parseLoginResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showShort(activity, R.string.account_login_fail);

            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            String status = json.optString("status");
            if ("1".equals(status)) {
                String data = json.optString("data");
                // Status "1" with empty data shows nothing and leaves the screen open.
                if (!TextUtils.isEmpty(data)) {
                    ToastUtils.showLong(activity, R.string.account_login_success);
                    // Hands the login payload to AccountObservable's listeners before the screen
                    // closes.
                    AccountObservable.getInstance().dispatchEvent(data);

                    // The 500 ms delay leaves the success toast on screen while the activity
                    // finishes.
                    ActivityNavigator.finishActivityDelayed(activity, 500);
                }
            } else {
                ToastUtils.showShort(activity, R.string.account_login_fail);
            }
        } catch (Exception e) {
            AppLogger.logError(e, tag + " parseResponse");
            ToastUtils.showShort(activity, R.string.account_login_fail);
        }
    }

    /**
     * The TextWatcher is added on each call, so calling this twice for one field would add a
     * second listener for it.
     */
    private void bindClearButton(final ImageView clearIcon, final EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text, so the icon follows every edit, paste or
                // programmatic setText. Until the first change it keeps the visibility set in the
                // layout.
                clearIcon.setVisibility(TextUtils.isEmpty(et.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged above, which hides this icon again.
                et.setText("");
            }
        });
    }
}
