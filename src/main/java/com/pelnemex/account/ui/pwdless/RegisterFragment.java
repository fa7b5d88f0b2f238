/*
 * Runs a registration screen where a user signs up either with a phone number, a captcha requested
 * for that number and a password, or with an email and a password typed twice. Tab clicks set
 * phoneMode and swap the visible form, and the register button reads that flag to choose
 * registerByPhone or registerByEmail. Each path checks fields in order, stops at the first failure
 * with a message under that field, then sends the request. Replies go through
 * handleRegisterResponse, and when auto-login is configured a success leads to autoLogin and
 * handleLoginResponse. A static Timer counts down the captcha button, and a StatusNotifier
 * observer updates the country code label.
 */
package com.pelnemex.account.ui.pwdless;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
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

/**
 * 注册
 */
public class RegisterFragment extends Fragment {
    /**
     * Prefix for every log message written by this fragment's request callbacks, so their lines
     * can be told apart from other screens.
     */
    private String tag = "RegisterFragment";
    /**
     * Host activity, cast in onCreate; used as the context for toasts, network checks, navigation
     * to the country picker and the delayed finish after success.
     */
    private AccountRegisterActivity activity;
    private View rootView;
    /**
     * Read when the register button is tapped and again when a -208 status is handled, so the mode
     * in force at each of those moments decides the path taken and which error label is used.
     */
    private boolean phoneMode = true;// true:手机号 false:邮箱
    // 国家码area
    private LinearLayout countryCodeLayout;
    private TextView countryCodeText;
    /**
     * Registered in onCreate, before onCreateView looks up the views, so an update can arrive
     * while countryCodeText is still null; the null check skips that case. The argument is cast to
     * String without a check, so StatusNotifier must pass a String here or the cast throws.
     */
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeText != null) {
                String countryCode = (String) arg;
                countryCodeText.setText(countryCode);
            }
        }
    };
    // 手机号相关area
    private TextView phoneTab;
    private LinearLayout phoneLayout;
    private EditText phoneInput;
    private TextView phoneError;
    private EditText captchaInput;
    private TextView captchaError;
    private TextView getCaptchaButton;
    private EditText passwordInput;
    private TextView passwordError;
    private ImageView clearPhoneIcon;
    private ImageView clearPhonePasswordIcon;
    private ImageView passwordToggle;
    // 邮箱相关area
    private TextView emailTab;
    private LinearLayout emailLayout;
    private EditText emailInput;
    private TextView emailError;
    private EditText emailPasswordInput;
    private TextView emailPasswordError;
    private ImageView emailPasswordToggle;
    private EditText confirmPasswordInput;
    private TextView confirmPasswordError;
    private ImageView confirmPasswordToggle;
    private ImageView clearEmailIcon;
    private ImageView clearEmailPasswordIcon;
    private ImageView clearConfirmPasswordIcon;

    // 注册登录button
    private TextView loginButton;
    // 协议area
    private LinearLayout policyLayout;
    private ImageView policyCheckBox;
    private TextView policyText;
    /**
     * Button background resource read from AccountConfig in initViews; 0 means none was
     * configured. The policy checkbox handler reuses it to restore the button after it was grayed
     * out, falling back to account_btn_selector when it is 0.
     */
    private int loginButtonBackground;

    /**
     * Static, so one countdown is shared by every instance of this fragment; startCountdown
     * cancels any running timer before scheduling a new one, and onDestroy cancels it when the
     * screen goes away.
     */
    private static Timer captchaTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AccountRegisterActivity, or this cast throws ClassCastException when
        // the fragment is created.
        activity = (AccountRegisterActivity) getActivity();
        // Paired with deleteObserver in onDestroy; the observer lives for the whole fragment
        // lifetime, not just while its view exists.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public void onDestroy() {
        // Removing the observer stops label updates to this fragment once it is destroyed;
        // cancelling the timer stops further ticks from posting text changes to the captcha
        // button.
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        if (captchaTimer != null) {
            captchaTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent and then wired up; calling showPhoneTab afterwards makes the
        // phone form the one shown each time the view is rebuilt, whatever mode was active before.
        rootView = inflater.inflate(R.layout.layout_account_register, null);
        initViews(rootView);
        showPhoneTab();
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
     * Looks up every view, sets the starting state and attaches listeners. It must run before
     * showPhoneTab or any handler, since those use the fields it fills.
     */
    private void initViews(View view) {
        // 第一区域 - 手机号相关
        phoneTab = view.findViewById(R.id.tv_tab_phone);
        emailTab = view.findViewById(R.id.tv_tab_email);
        phoneLayout = view.findViewById(R.id.ll_phone);
        countryCodeLayout = view.findViewById(R.id.ll_country_code);
        countryCodeText = view.findViewById(R.id.tv_country_code);
        phoneInput = view.findViewById(R.id.et_phone);
        phoneError = view.findViewById(R.id.tv_phone_error);
        captchaInput = view.findViewById(R.id.et_captcha);
        captchaError = view.findViewById(R.id.tv_captcha_error);
        getCaptchaButton = view.findViewById(R.id.tv_get);
        passwordInput = view.findViewById(R.id.et_set_password);
        passwordToggle = view.findViewById(R.id.iv_set_pwd_icon);
        passwordError = view.findViewById(R.id.tv_set_password_error);
        clearPhoneIcon = view.findViewById(R.id.iv_clear_phone_icon);
        clearPhonePasswordIcon = view.findViewById(R.id.iv_clear_phone_pwd_icon);
        // 第二区域 - 邮箱相关
        emailLayout = view.findViewById(R.id.ll_email);
        emailInput = view.findViewById(R.id.et_email);
        emailError = view.findViewById(R.id.tv_email_error);
        emailPasswordInput = view.findViewById(R.id.et_password);
        emailPasswordToggle = view.findViewById(R.id.iv_pwd_icon);
        emailPasswordError = view.findViewById(R.id.tv_password_error);
        confirmPasswordInput = view.findViewById(R.id.et_confirm_password);
        confirmPasswordToggle = view.findViewById(R.id.iv_confirm_pwd_icon);
        confirmPasswordError = view.findViewById(R.id.tv_confirm_password_error);
        clearEmailIcon = view.findViewById(R.id.iv_clear_email_icon);
        clearEmailPasswordIcon = view.findViewById(R.id.iv_clear_email_pwd_icon);
        clearConfirmPasswordIcon = view.findViewById(R.id.iv_clear_confirm_pwd_icon);
        loginButton = view.findViewById(R.id.tv_login);
        // 第三区域
        policyLayout = view.findViewById(R.id.ll_policy);
        policyCheckBox = view.findViewById(R.id.iv_check_box);
        policyText = view.findViewById(R.id.tv_policy);

        // Error labels start INVISIBLE rather than GONE, so they keep their space and showing one
        // later does not shift the form; the policy box starts checked, which leaves the register
        // button enabled.
        phoneError.setVisibility(View.INVISIBLE);
        captchaError.setVisibility(View.INVISIBLE);
        passwordError.setVisibility(View.INVISIBLE);
        emailError.setVisibility(View.INVISIBLE);
        emailPasswordError.setVisibility(View.INVISIBLE);
        confirmPasswordError.setVisibility(View.INVISIBLE);
        policyCheckBox.setSelected(true);

        phoneTab.setOnClickListener(phoneTabListener);
        emailTab.setOnClickListener(emailTabListener);
        countryCodeLayout.setOnClickListener(countryCodeListener);
        getCaptchaButton.setOnClickListener(getCaptchaListener);
        loginButton.setOnClickListener(registerListener);
        policyCheckBox.setOnClickListener(policyCheckListener);

        // 设置密码按钮点击事件
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordVisible()) {
                    hidePassword();
                    passwordToggle.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    passwordToggle.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // Typeface.DEFAULT is set on each field so all inputs share one font, and
        // HideReturnsTransformationMethod keeps the phone and captcha fields displayed as plain
        // text.
        passwordToggle.setImageResource(R.mipmap.account_hide_pwd);
        passwordInput.setTypeface(Typeface.DEFAULT);
        phoneInput.setTypeface(Typeface.DEFAULT);
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaInput.setTypeface(Typeface.DEFAULT);
        captchaInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Each clear icon is tied to the field beside it; bindClearButton shows it only while that
        // field has text.
        bindClearButton(clearPhoneIcon, phoneInput);
        bindClearButton(clearPhonePasswordIcon, passwordInput);
        bindClearButton(clearEmailIcon, emailInput);
        bindClearButton(clearEmailPasswordIcon, emailPasswordInput);
        bindClearButton(clearConfirmPasswordIcon, confirmPasswordInput);

        // 邮箱 - 设置密码按钮点击事件
        emailPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmailPasswordVisible()) {
                    hideEmailPassword();
                    emailPasswordToggle.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showEmailPassword();
                    emailPasswordToggle.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // 邮箱 - 确认设置密码按钮点击事件
        confirmPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfirmPasswordVisible()) {
                    hideConfirmPassword();
                    confirmPasswordToggle.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showConfirmPassword();
                    confirmPasswordToggle.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        emailPasswordToggle.setImageResource(R.mipmap.account_hide_pwd);
        confirmPasswordToggle.setImageResource(R.mipmap.account_hide_pwd);
        emailPasswordInput.setTypeface(Typeface.DEFAULT);
        confirmPasswordInput.setTypeface(Typeface.DEFAULT);
        emailInput.setTypeface(Typeface.DEFAULT);
        emailInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // The label starts from the code CountryCodes reports now; countryCodeObserver replaces it
        // later when StatusNotifier reports a different one.
        countryCodeText.setText(CountryCodes.getCurrentCode());
        // getActivity returns null when the fragment is not attached, so the policy text is only
        // filled in when an activity is present.
        if (this.getActivity() != null) {
            AccountPolicyUtil.applyPolicyText(this.getActivity(), policyText);
        }
        loginButtonBackground = AccountConfig.getInstance().getLoginButtonBackground();
        // Only a configured, non-zero resource replaces the background the layout gives the
        // button.
        if (loginButtonBackground != 0) {
            loginButton.setBackgroundResource(loginButtonBackground);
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
            // 切换到第二区域
            showEmailTab();
        }
    };

    private View.OnClickListener countryCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the code now shown as the default_key extra so the picker activity receives
            // the current selection.
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };

    /**
     * The button is disabled while the countdown runs, so repeated taps cannot reach this listener
     * until the countdown restores it.
     */
    private View.OnClickListener getCaptchaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getPhoneCaptcha();
        }
    };

    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // phoneMode is read at tap time, so the form that is visible when the button is
            // pressed is the one validated and sent.
            if (phoneMode) {
                registerByPhone();
            } else {
                registerByEmail();
            }
        }
    };

    /**
     * Example: the box starts selected; one tap unselects it, disables the button and turns it
     * gray; a second tap re-enables it and restores the configured background, or
     * account_btn_selector when loginButtonBackground is 0.
     */
    private View.OnClickListener policyCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 切换选中状态
            policyCheckBox.setSelected(!policyCheckBox.isSelected());
            // 根据选中状态启用/禁用登录按钮
            loginButton.setEnabled(policyCheckBox.isSelected());
            if (policyCheckBox.isSelected()) {
                if (loginButtonBackground != 0) {
                    loginButton.setBackgroundResource(loginButtonBackground);
                } else {
                    loginButton.setBackgroundResource(R.drawable.account_btn_selector);
                }
            } else {
                loginButton.setBackgroundResource(R.drawable.account_btn_gray_shape);
            }
        }
    };

    /**
     * The active tab is both selected and disabled, so tapping it again does nothing, while the
     * other tab stays enabled for switching. Only visibility changes, so text typed in the hidden
     * form is kept.
     */
    private void showPhoneTab() {
        phoneMode = true;
        phoneTab.setSelected(true);
        phoneTab.setEnabled(false);
        emailTab.setSelected(false);
        emailTab.setEnabled(true);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
    }

    /**
     * Mirror of showPhoneTab; after this the register button routes to registerByEmail and a -208
     * reply marks the email field.
     */
    private void showEmailTab() {
        phoneMode = false;
        phoneTab.setSelected(false);
        phoneTab.setEnabled(true);
        emailTab.setSelected(true);
        emailTab.setEnabled(false);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 检查密码是否可见
     *
     * @return true表示密码可见，false表示密码被隐藏
     */
    private boolean isPasswordVisible() {
        // Visibility is judged by the kind of transformation on the field: only
        // HideReturnsTransformationMethod counts as plain text, while a password transformation or
        // none at all counts as hidden.
        TransformationMethod method = passwordInput.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    /**
     * 显示密码（设置为明文显示）
     */
    private void showPassword() {
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * 隐藏密码（设置为密文显示）
     */
    private void hidePassword() {
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * 检查邮箱密码是否可见
     */
    private boolean isEmailPasswordVisible() {
        TransformationMethod method = emailPasswordInput.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    /**
     * 显示邮箱密码（设置为明文显示）
     */
    private void showEmailPassword() {
        emailPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * 隐藏邮箱密码（设置为密文显示）
     */
    private void hideEmailPassword() {
        emailPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * 检查确认密码是否可见
     */
    private boolean isConfirmPasswordVisible() {
        TransformationMethod method = confirmPasswordInput.getTransformationMethod();
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    /**
     * 显示确认密码（设置为明文显示）
     */
    private void showConfirmPassword() {
        confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Changing the transformation method can move the cursor, so it is put back after the last
        // character of the text.
        confirmPasswordInput.setSelection(confirmPasswordInput.getText().toString().length());
    }

    /**
     * 隐藏确认密码（设置为密文显示）
     */
    private void hideConfirmPassword() {
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setSelection(confirmPasswordInput.getText().toString().length());
    }

    /**
     * Creates the fragment with no arguments; all of its state is built in the lifecycle methods.
     */
    public static Fragment newInstance() {
        return new RegisterFragment();
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneCaptcha() {
        // 获取国家码和手机号
        String countryCode = countryCodeText.getText().toString();
        String phone = phoneInput.getText().toString();
        // 校验手机号是否为空
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        // 校验手机号格式
        if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else {
            // 隐藏手机号错误提示
            phoneError.setVisibility(View.INVISIBLE);
        }
        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }
        // The countdown starts before the request is sent, so the button stays locked for the full
        // countdown whatever the server answers.
        startCountdown();
        LoginLogic.sendPhoneCaptcha(countryCode, phone, LoginLogic.SceneType.register, new StringCallback() {
            // Captured in validateReponse, which runs before onError; when the request fails
            // without any response it stays 0 and onError falls to the generic toast.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " getPhoneCaptcha onError: " + statusCode);
                // Example: a 429 puts the limit message under the captcha field, a 400 marks the
                // number as already registered under the phone field, and anything else, including
                // 0, shows a request-error toast.
                switch (statusCode) {
                    case 429: {// 验证码获取次数达到上限
                        captchaError.setText(R.string.account_captcha_count);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 400: {// 已注册
                        phoneError.setText(R.string.account_error_has_registered);
                        phoneError.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        ToastUtils.show(activity, R.string.account_request_error);
                        break;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Success is only logged; the user then types the captcha into the captcha field
                // and taps register.
                AppLogger.log(tag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * 开始网络验证码倒计时
     */
    private void startCountdown() {
        // Disabling the button first keeps a second request from being sent while the countdown
        // runs.
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setText("60s");
        // 如果已有定时器，先取消
        if (captchaTimer != null) {
            captchaTimer.cancel();
            captchaTimer = null;
        }
        // Scheduled with no delay and a 1000 ms period, so the first tick runs at once and each
        // later one a second after the previous.
        captchaTimer = new Timer();
        // 每秒执行一次，共60秒
        captchaTimer.schedule(new TimerTask() {
            // Tick trace: the first run shows 60s, each later run shows one less, and the run that
            // shows 0s drops countdown to -1, cancels the timer and restores the button, so the
            // text goes from 60s to 0s over 61 ticks, about 60 seconds.
            private int countdown = 60;
            @Override
            public void run() {
                // Copied into a final local because the posted Runnable runs later on the main
                // thread, after countdown has already been decremented.
                final int shown = countdown;
                // TimerTask runs on the timer's own thread, so every change to the button is
                // posted to the main handler rather than made here.
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setText(shown + "s");
                    }
                });
                countdown--;
                // 倒计时结束
                if (countdown < 0) {
                    // Cancels the timer, which ends its thread. onDestroy cancels it too when the
                    // page goes away mid-countdown.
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
     * 手机号验证码注册
     */
    private void registerByPhone() {
        // 获取国家码和手机号
        String countryCode = countryCodeText.getText().toString();
        String phone = phoneInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        String password = passwordInput.getText().toString();
        // 校验手机号是否为空
        if (TextUtils.isEmpty(phone)) {
            phoneError.setText(R.string.account_phone_empty);
            phoneError.setVisibility(View.VISIBLE);
            return;
        }
        // 校验手机号格式
        if (!ValidationUtil.isDigits(phone)) {
            phoneError.setText(R.string.account_phone_illegal);
            phoneError.setVisibility(View.VISIBLE);
            return;
        } else {
            // 隐藏手机号错误提示
            phoneError.setVisibility(View.INVISIBLE);
        }
        // 验证码为空
        if (TextUtils.isEmpty(captcha)) {
            captchaError.setText(R.string.account_captcha_empty);
            captchaError.setVisibility(View.VISIBLE);
            return;
        } else {
            captchaError.setVisibility(View.INVISIBLE);
        }
        // 密码为空
        if (TextUtils.isEmpty(password)) {
            passwordError.setText(R.string.account_password_empty);
            passwordError.setVisibility(View.VISIBLE);
            return;
        } else {
            passwordError.setVisibility(View.INVISIBLE);
        }
        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }
        RegisterLogic.registerByPhone(countryCode, phone, captcha, password, new StringCallback() {
            // statusCode and errorResponse are filled in on the background thread by
            // validateReponse and read in onError afterwards; response keeps the raw reply.
            private Response response;
            private int statusCode;
            private String errorResponse;

            @Override
            public boolean validateReponse(Response response, int id) {
                this.response = response;
                statusCode = response.code();
                // The body is closed once this background callback returns, so a 4xx body is read
                // here, for onError on the main thread.
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody responseBody = response.body();
                        if (null != responseBody) {
                            errorResponse = responseBody.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.error(ex, tag + " registerByPhoneCaptcha validateReponse: ");
                    }
                }
                // The superclass check decides whether onResponse or onError follows; when it
                // rejects a 4xx reply, errorResponse has already been stored for onError.
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " registerByPhoneCaptcha onError: ");
                // Example: 409 shows the captcha mismatch under the captcha field, another 4xx
                // such as 403 is passed to handleRegisterResponse with its body, and a 500 or a
                // failure with no response (statusCode 0) gives only a toast.
                if (statusCode >= 400 && statusCode < 500) {
                    // 网络返回码400-499
                    switch (statusCode) {
                        case 429: {// 验证码获取次数达到上限
                            captchaError.setText(R.string.account_captcha_count);
                            captchaError.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 409: {// 验证码错误
                            captchaError.setText(R.string.account_captcha_error);
                            captchaError.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 400: {// 已注册
                            phoneError.setText(R.string.account_error_has_registered);
                            phoneError.setVisibility(View.VISIBLE);
                            break;
                        }
                        default:
                            // Other errors: the body read in validateReponse is parsed
                            handleRegisterResponse(errorResponse);
                            break;
                    }
                }else {
                    // 其他错误
                    ToastUtils.show(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // phone and password are the values captured when the button was tapped, not the
                // current field text. autoLogin runs when the config enables it and
                // handleRegisterResponse found a successful registration.
                if (handleRegisterResponse(response) && AccountConfig.getInstance().isAutoLogin()) {
                    autoLogin(phone, password);
                }
            }
        });
    }

    /**
     * 邮箱注册
     */
    private void registerByEmail() {
        String email = emailInput.getText().toString();
        String password = emailPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // 校验邮箱是否为空
        if (TextUtils.isEmpty(email)) {
            emailError.setText(R.string.account_email_empty);
            emailError.setVisibility(View.VISIBLE);
            return;
        }
        // 校验邮箱格式
        if (!ValidationUtil.isEmail(email)) {
            emailError.setText(R.string.account_email_illegal);
            emailError.setVisibility(View.VISIBLE);
            return;
        } else {
            // 隐藏邮箱错误提示
            emailError.setVisibility(View.INVISIBLE);
        }
        // 密码为空
        if (TextUtils.isEmpty(password)) {
            emailPasswordError.setText(R.string.account_password_empty);
            emailPasswordError.setVisibility(View.VISIBLE);
            return;
        } else {
            // 隐藏密码错误提示
            emailPasswordError.setVisibility(View.INVISIBLE);
        }
        // 确认密码为空
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordError.setText(R.string.account_password_empty);
            confirmPasswordError.setVisibility(View.VISIBLE);
            return;
        } else {
            // 隐藏确认密码错误提示
            confirmPasswordError.setVisibility(View.INVISIBLE);
        }
        // 校验两次密码是否一致
        if (!password.equals(confirmPassword)) {
            emailPasswordError.setText(R.string.account_password_same);
            emailPasswordError.setVisibility(View.VISIBLE);
            confirmPasswordError.setText(R.string.account_password_same);
            confirmPasswordError.setVisibility(View.VISIBLE);
            return;
        } else {
            emailPasswordError.setVisibility(View.INVISIBLE);
            confirmPasswordError.setVisibility(View.INVISIBLE);
        }
        // 检查网络连接
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }
        RegisterLogic.registerByEmail(email, null, password, new StringCallback() {
            private Response response;
            private int statusCode;
            private String errorResponse;

            @Override
            public boolean validateReponse(Response response, int id) {
                this.response = response;
                statusCode = response.code();
                // Read here, as for the phone registration: the body is closed before onError.
                if (statusCode >= 400 && statusCode < 500) {
                    try {
                        ResponseBody responseBody = response.body();
                        if (null != responseBody) {
                            errorResponse = responseBody.string();
                        }
                    } catch (Exception ex) {
                        AppLogger.error(ex, tag + " registerByEmailCaptcha validateReponse: ");
                    }
                }
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " registerByEmailCaptcha onError: ");
                // Only 400 has its own handling here, marking the email as already registered;
                // other 4xx bodies go to handleRegisterResponse, and non-4xx or no-response
                // failures show a toast.
                if (statusCode >= 400 && statusCode < 500) {
                    // 网络返回码400-499
                    switch (statusCode) {
                        case 400: {// 已注册
                            emailError.setText(R.string.account_error_has_registered);
                            emailError.setVisibility(View.VISIBLE);
                            break;
                        }
                        default:
                            // Other errors: the body read in validateReponse is parsed
                            handleRegisterResponse(errorResponse);
                            break;
                    }
                }else {
                    // 其他错误
                    ToastUtils.show(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Logs in with the email as the account, using the password captured at tap time,
                // once the registration succeeded.
                if (handleRegisterResponse(response) && AccountConfig.getInstance().isAutoLogin()) {
                    autoLogin(email, password);
                }
            }
        });
    }

    /**
     * 处理注册响应
     *
     * @param response 响应内容
     * @return whether the registration succeeded
     */
    private boolean handleRegisterResponse(String response) {
        // An empty or missing body counts as a failure and gets the generic failure toast,
        // returning false so no auto-login follows.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.show(activity, R.string.account_register_fail);
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);

            // optString returns an empty string when status is absent, which does not equal 1 and
            // falls through to the default failure toast.
            String status = jsonObject.optString("status");
            if ("1".equals(status)) {
                // 注册成功
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.show(activity, R.string.account_register_success);
                    // Without auto-login the screen closes after the toast, as RegisterCnFragment does.
                    if (!AccountConfig.getInstance().isAutoLogin()) {
                        ActivityNavigator.finishActivityDelayed(activity, 2000);
                    }
                    return true;
                }
            } else {
                // 注册失败，根据错误码显示提示
                switch (status) {
                    case "-206": {// 验证码错误
                        captchaError.setText(R.string.account_captcha_error);
                        captchaError.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "-208": {// 账号已存在
                        // The break inside the if ends the case in phone mode, so only email mode
                        // reaches the email label below.
                        if(phoneMode) {
                            phoneError.setText(R.string.account_error_has_registered);
                            phoneError.setVisibility(View.VISIBLE);
                            break;
                        }
                        emailError.setText(R.string.account_error_has_registered);
                        emailError.setVisibility(View.VISIBLE);
                        break;
                    }
                    // -214 is shown as a password mismatch on both email password labels, the same
                    // messages the local comparison uses.
                    case "-214": {
                        emailPasswordError.setText(R.string.account_password_same);
                        emailPasswordError.setVisibility(View.VISIBLE);
                        confirmPasswordError.setText(R.string.account_password_same);
                        confirmPasswordError.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "-203": {//	服务器异常
                        ToastUtils.show(activity, R.string.account_error_server);
                        break;
                    }
                    case "-202": {//	参数错误
                        ToastUtils.show(activity, R.string.account_error_param);
                        break;
                    }
                    case "-216": {//	字段超长
                        ToastUtils.show(activity, R.string.account_error_too_long);
                        break;
                    }
                    default:
                        ToastUtils.show(activity, R.string.account_register_fail);
                        break;
                }
            }

        } catch (Exception e) {
            // A body that is not valid JSON lands here and is reported as a registration failure;
            // the method then returns false.
            AppLogger.error(e, tag + " parseResponse");
            ToastUtils.show(activity, R.string.account_register_fail);
        }
        return false;
    }

    /**
     * 自动登录
     *
     * @param account  账号（手机号或邮箱）
     * @param password 密码
     */
    private void autoLogin(String account, String password) {
        // Called only after a successful registration with auto-login enabled, using the account
        // and password captured when register was tapped.
        LoginLogic.login(account, password, new StringCallback() {
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Any failure, with or without a response, shows the same request-error toast and
                // leaves the screen open.
                AppLogger.error(e, tag + " autoLoginByPassword onError: ");
                ToastUtils.show(activity, R.string.account_request_error);
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * 处理登录响应
     *
     * @param response 响应内容
     */
    private void handleLoginResponse(String response) {
        // An empty body is reported as a login failure; the registration itself has already
        // succeeded at this point.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.show(activity, R.string.account_login_fail);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");

            // On status 1 the data string is sent to AccountObservable listeners and the screen
            // closes after 500 ms; any other status, an empty body or bad JSON shows the login
            // failure toast and leaves the screen open.
            if ("1".equals(status)) {
                // 登录成功
                String data = jsonObject.optString("data");

                if (data != null) {
                    ToastUtils.showShort(activity, R.string.account_login_success);
                    // Listeners of AccountObservable receive the data string from the login reply
                    // exactly as the server sent it.
                    AccountObservable.getInstance().dispatchEvent(data);
                    // 延迟关闭界面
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
     * 绑定清除按钮，当输入框有内容时显示，点击清除内容
     *
     * @param clearIcon 清除按钮图标
     * @param editText  输入框
     */
    private void bindClearButton(final ImageView clearIcon, final EditText editText) {
        // 监听输入框文本变化，控制清除按钮可见性
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 有内容时显示清除图标，无内容时隐藏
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
        // 点击清除按钮，清空输入框
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged above, which hides this icon again.
                editText.setText("");
            }
        });
    }
}
