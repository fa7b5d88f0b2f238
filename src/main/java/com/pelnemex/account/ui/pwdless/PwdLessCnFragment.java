/*
 * Runs the phone-number login page: the user gets an SMS code and logs in with it, or starts a
 * WeChat or DingTalk login and gets its result through a callback. onCreate registers a
 * country-code observer and loads the loading animation, then onCreateView inflates the layout and
 * bindViews wires every listener. The code button runs sendCaptcha, which validates input, sends
 * the request and starts the countdown on success; the login button runs login. Both the phone
 * login and the third-party callback pass their response to handleLoginResponse. Shared state is
 * the isLoading flag set by showLoading and hideLoading, and the static countdown timer; each user
 * step also records a Gson-serialized LogEvent.
 */
package com.pelnemex.account.ui.pwdless;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.log.LogEvent;
import com.pelnemex.account.log.LogEvent.LogParam;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
import com.pelnemex.auth.provider.DingTalkAuth;
import com.pelnemex.auth.provider.WeChatAuth;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.ClickGuard;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.log.LogClient;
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
 * The host activity must be an AccountLoginActivity, because onCreate casts getActivity() to it.
 */
public class PwdLessCnFragment extends Fragment {
    /**
     * Prefix for the messages this class writes through AppLogger.
     */
    private String logTag = "PwdLessCnFragment";
    private AccountLoginActivity loginActivity;//activity
    private View rootView;//根View
    private LinearLayout countryCodeLayout;//国家地区的layout
    private TextView countryCodeText;//国家地区
    private EditText phoneInput;//手机号
    private TextView phoneErrorText;//手机error
    private EditText captchaInput;//验证码
    private TextView captchaErrorText;//验证码error
    private TextView getCaptchaButton;//获取验证码的button
    private TextView loginButton;//登录的button
    private LinearLayout policyLayout;//条款的layout
    private ImageView policyCheckBox;//条款的check box
    private TextView policyText;//条款的文本
    private ImageView clearPhoneIcon;//清空手机号的icon
    private ImageView wechatIcon;//微信登录的icon
    private ImageView dingtalkIcon;//钉钉登录的icon
    private ConstraintLayout loadingLayout;//加载中的layout
    private ImageView loadingIcon;//加载中的icon
    private ConstraintLayout authCnLayout;//授权登录的layout
    private Animation refreshAnimation;//刷新动画
    /**
     * Zero means AccountConfig supplies no custom background, so the layout default or the stock
     * selector drawable is used.
     */
    private int loginButtonBackground;//登录的button背景色
    /**
     * Static, so one timer slot is shared by every instance of this fragment; starting a countdown
     * or destroying any instance cancels whichever timer it holds.
     */
    private static Timer countdownTimer;//验证码60s倒计时

    /**
     * 国家，地区变化监听
     */
    private Observer countryCodeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (countryCodeText != null) {
                // The notifier's argument must be a String here, otherwise this cast throws.
                String countryCode = (String) arg;
                countryCodeText.setText(countryCode);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the fragment is placed in any other activity.
        loginActivity = (AccountLoginActivity) getActivity();
        // Loaded once per fragment and reused by every showLoading and hideLoading call.
        refreshAnimation = AnimationUtils.loadAnimation(loginActivity, R.anim.account_refresh_circle);
        // Paired with deleteObserver in onDestroy, so the singleton notifier does not keep this
        // fragment after it is destroyed.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public void onDestroy() {
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        // Clears the loading overlay and its animation; isLoading is reset too, if the views were
        // bound.
        hideLoading();
        // Stops the shared countdown, so its thread does not keep posting text changes to a button
        // that is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the layout params on the XML root are ignored and the
        // container decides the size.
        rootView = inflater.inflate(R.layout.layout_account_login_less_pwd_cn, null);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        // The root view must be focusable and focused to receive key events; otherwise the back
        // key listener below never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While loading, the back key only closes the overlay and is consumed; in every
                // other case false is returned so the activity handles back as usual.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (isLoading) {
                            hideLoading();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 查找View
     *
     * @param view     view
     */
    private void bindViews(View view) {
        countryCodeLayout = (LinearLayout) view.findViewById(R.id.ll_country_code);
        countryCodeText = (TextView) view.findViewById(R.id.tv_country_code);
        phoneInput = (EditText) view.findViewById(R.id.et_phone);
        phoneErrorText = (TextView) view.findViewById(R.id.tv_phone_error);
        captchaInput = (EditText) view.findViewById(R.id.et_captcha);
        captchaErrorText = (TextView) view.findViewById(R.id.tv_captcha_error);
        getCaptchaButton = (TextView) view.findViewById(R.id.tv_get);
        loginButton = (TextView) view.findViewById(R.id.tv_login);
        policyLayout = (LinearLayout) view.findViewById(R.id.ll_policy);
        policyCheckBox = (ImageView) view.findViewById(R.id.iv_check_box);
        policyText = (TextView) view.findViewById(R.id.tv_policy);
        clearPhoneIcon = (ImageView) view.findViewById(R.id.iv_clear_phone_icon);
        wechatIcon = (ImageView) view.findViewById(R.id.iv_wechat);
        dingtalkIcon = (ImageView) view.findViewById(R.id.iv_dingtalk);
        loadingLayout = (ConstraintLayout) view.findViewById(R.id.cl_loading);
        loadingIcon = (ImageView) view.findViewById(R.id.iv_loading);
        authCnLayout = (ConstraintLayout) view.findViewById(R.id.cl_auth_cn);
        //如果第三方登录开关没打开，则隐藏微信和钉钉登录按钮
        authCnLayout.setVisibility(AccountConfig.getInstance().isThirdLoginEnabled() ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the space for the error text, so the form does not
        // shift when an error appears.
        phoneErrorText.setVisibility(View.INVISIBLE);
        captchaErrorText.setVisibility(View.INVISIBLE);

        // The clear icon is shown and hidden from the phone field's text from here on.
        bindClearButton(clearPhoneIcon, phoneInput);
        // Selected by default, which is why the login button starts enabled and only
        // policyClickListener disables it.
        policyCheckBox.setSelected(true);//条款默认选中

        //注册监听器
        countryCodeLayout.setOnClickListener(countryAreaClickListener);
        getCaptchaButton.setOnClickListener(getCaptchaClickListener);
        loginButton.setOnClickListener(loginClickListener);
        policyCheckBox.setOnClickListener(policyClickListener);
        wechatIcon.setOnClickListener(wechatClickListener);
        dingtalkIcon.setOnClickListener(dingtalkClickListener);

        //设置间隔字体
        phoneInput.setTypeface(Typeface.DEFAULT);
        // Setting this transformation method takes the place of any masking method, so the digits
        // are shown as typed.
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaInput.setTypeface(Typeface.DEFAULT);
        captchaInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        //显示默认的国家地区
        countryCodeText.setText(CountryCodes.getCurrentCode());

        //设置条款显示的文本
        AccountPolicyUtil.applyPolicyText(getActivity(), policyText);

        //获取登录button的背景色
        loginButtonBackground = AccountConfig.getInstance().getLoginButtonBackground();
        // Only a non-zero resource replaces the layout's background; zero keeps the default.
        if (loginButtonBackground != 0) {
            loginButton.setBackgroundResource(loginButtonBackground);
        }

        //第三方登录回调
        LoginCallbackManager.getInstance().setListener(new LoginCallbackManager.LoginListener() {
            @Override
            public void onLoginStart() {
                //开始loading
                showLoading();
            }

            @Override
            public void onSuccess(String loginType, String response) {
                //登录成功解析数据
                boolean success = handleLoginResponse(response);
                hideLoading();
                if (success) {
                    logLoginSuccess(loginType);
                }
            }

            @Override
            public void onFailure(String loginType, String msg) {
                //登录失败提示信息
                ToastUtils.showToast(getContext(), getString(R.string.account_login_fail) + (msg == null ? "" : msg));
                hideLoading();
                logLoginFailed(loginType, msg);
            }
        });
    }

    public static Fragment newInstance() {
        return new PwdLessCnFragment();
    }

    /**
     * 国家地区点击监听
     */
    private View.OnClickListener countryAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //跳转到国家地区选择页
            Intent intent = new Intent(loginActivity, AccountCountryAreaActivity.class);
            // Passes the shown code so the selection page can mark it; the chosen code comes back
            // only through countryCodeObserver, not as an activity result.
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(loginActivity, intent);
        }
    };

    /**
     * 获取验证码监听
     */
    private View.OnClickListener getCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is logged even when sendCaptcha stops at validation or at the network
            // check.
            sendCaptcha();
            logGetCodeClick("phone");
        }
    };

    /**
     * 登录监听
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged before login() runs, so a click with invalid input is still recorded as a
            // login attempt.
            logLoginClick("phone");
            login();
        }
    };

    /**
     * 条款监听
     */
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Button enablement and background both follow the checkbox: checked gives the custom
            // background or the stock selector, unchecked gives the gray shape and a disabled
            // button.
            boolean checked = !policyCheckBox.isSelected();
            policyCheckBox.setSelected(checked);
            //不选中，登录按钮不可用
            loginButton.setEnabled(checked);
            if (policyCheckBox.isSelected()) {
                //设置登录button背景色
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
     * 钉钉监听
     */
    private View.OnClickListener dingtalkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are dropped, so one tap starts at most one DingTalk authorization.
            if (ClickGuard.isFastRepeat()) {
                return;
            }
            DingTalkAuth.login(getActivity());
            logThirdPartyClick("Ding");
        }
    };

    /**
     * 微信监听
     */
    private View.OnClickListener wechatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are dropped, so one tap starts at most one WeChat authorization.
            if (ClickGuard.isFastRepeat()) {
                return;
            }
            WeChatAuth.login(getActivity());
            logThirdPartyClick("WeChat");
        }
    };

    /**
     * Written only by showLoading and hideLoading and read by the back key listener in onResume.
     */
    private boolean isLoading = false;

    /**
     * 发送验证码
     */
    private void sendCaptcha() {
        // The request uses the code exactly as displayed in the country text view.
        String countryCallCode = countryCodeText.getText().toString();
        String phone = phoneInput.getText().toString();

        // Checks run in order and stop at the first failure: empty phone, then non-digit phone;
        // the phone error is hidden only after both pass.
        if (TextUtils.isEmpty(phone)) {
            //提示手机号不能为空
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        } else {
            phoneErrorText.setVisibility(View.INVISIBLE);
        }

        // With no network, only a toast is shown and no request is sent.
        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.showToast(loginActivity, R.string.account_not_net);
            return;
        }
        LoginLogic.sendPhoneCaptcha(countryCallCode, phone, LoginLogic.SceneType.login, new StringCallback() {
            // onError receives only an exception, so the HTTP status is captured in
            // validateReponse. If no response ever arrived, it stays 0 and takes the generic toast
            // branch.
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " getPhoneCaptcha onError: " + responseCode);
                // A 429 status is shown inline under the code field and logged as out-of-limit;
                // every other error code gets the generic request-error toast.
                if (responseCode != 429) {
                    ToastUtils.showToast(loginActivity, R.string.account_request_error);
                } else {
                    captchaErrorText.setText(R.string.account_captcha_count);
                    captchaErrorText.setVisibility(View.VISIBLE);
                    logGetCodeOutOfLimit("phone");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // The countdown starts only after a successful response, so a failed request
                // leaves the button usable.
                startCountdown();
                AppLogger.logInfo(logTag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // The button is disabled and shows 60s at once, before the timer's first tick posts the
        // same text.
        getCaptchaButton.setEnabled(false);
        getCaptchaButton.setText("60s");
        // Any running countdown is cancelled first, so two timers never write to the button at the
        // same time.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // This runs on the Timer's own thread, so every change to the button is posted to the main
        // handler. With a delay of 0 and a period of 1000 ms, the first tick is immediate. The
        // count goes from 60 down, and the timer is cancelled, ending its thread, once the count
        // drops below 0, after 61 ticks, about 60 s.
        countdownTimer.schedule(new TimerTask() {
            private int secondsLeft = 60;

            @Override
            public void run() {
                // Copied into a final local because secondsLeft is decremented before the posted
                // runnable runs; reading the field there would show the next, lower value.
                final int shown = secondsLeft;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setText(shown + "s");
                    }
                });
                secondsLeft--;
                if (secondsLeft < 0) {
                    // On the last tick, 0s is posted first and the restore runnable after it; the
                    // main handler runs them in that order, so the button ends enabled and showing
                    // its normal label.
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
     * 登录
     */
    private void login() {
        // Same phone checks as sendCaptcha, then the code must be non-empty. With both fields
        // empty, only the phone error is shown, and the code error keeps whatever state it had.
        String countryCallCode = countryCodeText.getText().toString();
        String phone = phoneInput.getText().toString();
        String captchaCode = captchaInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            //提示手机号不能为空
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phone)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        } else {
            phoneErrorText.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(captchaCode)) {
            //提示验证码不能为空
            captchaErrorText.setText(R.string.account_captcha_empty);
            captchaErrorText.setVisibility(View.VISIBLE);
            return;
        } else {
            captchaErrorText.setVisibility(View.INVISIBLE);
        }
        if (!NetworkUtils.isNetworkAvailable(loginActivity)) {
            ToastUtils.showToast(loginActivity, R.string.account_not_net);
            return;
        }
        LoginLogic.loginByPhoneCaptcha(countryCallCode, phone, captchaCode, new StringCallback() {
            // Captured in validateReponse for the same reason as in sendCaptcha; it stays 0 when
            // no response arrived.
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.logError(e, logTag + " login onError: ");
                // A 409 status shows the wrong-code message inline; any other status gets a toast.
                // Every error is logged as a failed phone login with the status as its cause, for
                // example "0" when no response came back.
                if (responseCode != 409) {
                    ToastUtils.showToast(loginActivity, R.string.account_request_error);
                } else {
                    captchaErrorText.setText(R.string.account_captcha_error);
                    captchaErrorText.setVisibility(View.VISIBLE);
                }
                logLoginFailed("phone", String.valueOf(responseCode));
            }

            @Override
            public void onResponse(String response, int id) {
                // A normal HTTP response can still carry a failure status, so success is logged
                // only when handleLoginResponse returns true.
                if (handleLoginResponse(response)) {
                    logLoginSuccess("phone");
                }
            }
        });
    }

    /**
     * 解析response
     *
     * @param response response
     * @return whether the login succeeded
     */
    private boolean handleLoginResponse(String response) {
        // Both the phone login and the third-party login callback pass their response here. An
        // empty response, or a body that is not valid JSON, is shown as a failed login.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showToast(loginActivity, R.string.account_login_fail);
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString yields an empty string for a missing key, so status is never null and a
            // missing status falls to the default branch of the switch.
            String status = jsonObject.optString("status");
            // Status "1" is the only success: a toast is shown, the data string goes to
            // AccountObservable listeners, and true is returned.
            if ("1".equals(status)) {
                //成功登录，保存数据
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.showToast(loginActivity, R.string.account_login_success);
                    AccountObservable.getInstance().dispatchEvent(data);
                    return true;
                }
            } else {
                // "-206" is shown inline as a wrong verification code; any other status gets a
                // failure toast. The status string is logged as the failure cause in both cases.
                switch (status) {
                    case "-206":
                        captchaErrorText.setText(R.string.account_captcha_error);
                        captchaErrorText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showToast(loginActivity, R.string.account_login_fail);
                        break;
                }
                logGetCodeFailed(status);
            }
        } catch (Exception e) {
            // A body that is not valid JSON ends here, is logged with the tag, and is shown as a
            // failed login.
            AppLogger.logError(e, logTag + " parseResponse");
            ToastUtils.showToast(loginActivity, R.string.account_login_fail);
        }
        // Every path except a status of "1" reaches this line, which callers use to skip the
        // success log.
        return false;
    }

    /**
     * 绑定清空的button事件
     *
     * @param clearView clearView
     * @param editView  editView
     */
    private void bindClearButton(final ImageView clearView, final EditText editView) {
        // The icon is visible only while the field has text; its state before the first edit comes
        // from the layout.
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearView.setVisibility(TextUtils.isEmpty(editView.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged above, which hides the icon again.
                editView.setText("");
            }
        });
    }

    /**
     * 显示加载中
     */
    private void showLoading() {
        // Loading can be requested before bindViews has run or after the views are gone; in that
        // case this does nothing and isLoading keeps its value.
        if (loadingLayout == null
                || loadingIcon == null
                || refreshAnimation == null) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // The animation is reset and cleared before starting, so it always begins again from the
        // start instead of continuing from a frame.
        refreshAnimation.reset();
        loadingIcon.clearAnimation();
        loadingIcon.startAnimation(refreshAnimation);
        isLoading = true;
    }

    /**
     * 隐藏加载中
     */
    private void hideLoading() {
        if (loadingLayout == null
                || loadingIcon == null
                || refreshAnimation == null) {
            return;
        }
        refreshAnimation.reset();
        loadingIcon.clearAnimation();
        // Cleared before the overlay is hidden, so the back key listener stops consuming back as
        // soon as loading ends.
        isLoading = false;
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 点击获取验证码
     */
    private void logGetCodeClick(String verificationType) {
        // Each log helper follows the same steps: build the parameter list, name the event,
        // serialize it to JSON with Gson, and send it to the LogRecord logger.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__VerificationType__", verificationType));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCode");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    /**
     * 获取验证码失败
     */
    private void logGetCodeFailed(String causeOfFailure) {
        // Called from handleLoginResponse with the server status string as the cause of failure.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__causeOfFailure__", causeOfFailure));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCodeFailed");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    /**
     * 获取验证码超限
     */
    private void logGetCodeOutOfLimit(String verificationType) {
        // Called only when the code request fails with HTTP 429.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__VerificationType__", verificationType));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_pwdlessLoginPage_getVerificationCode_outOfLimit");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    /**
     * 点击登录
     */
    private void logLoginClick(String loginMethod) {
        // Records the login method; phone clicks pass "phone".
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__loginMethod__", loginMethod));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_login");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    /**
     * 登录成功
     */
    private void logLoginSuccess(String loginMethod) {
        // Called only after handleLoginResponse returns true, with "phone" or the type given by
        // the third-party callback.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__loginMethod__", loginMethod));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginSuccessfully");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        // The only helper that sends its event with a 1000 ms delay; all the others log at once.
        LogClient.getInstance().getLogger("LogRecord").logDelayed(content, 1000L);
    }

    /**
     * 登录失败
     */
    private void logLoginFailed(String loginMethod, String causeOfFailure) {
        // Takes two parameters, the method and the cause, which is either a status code or the
        // message from the third-party callback, possibly null.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__loginMethod__", loginMethod));
        params.add(new LogParam("__causeOfFailure__", causeOfFailure));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginFailed");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    /**
     * 点击第三方登录
     */
    private void logThirdPartyClick(String loginMethod) {
        // Logged right after the authorization is started, with "Ding" or "WeChat" as the method.
        List<LogParam> params = new ArrayList<>();
        params.add(new LogParam("__loginMethod__", loginMethod));
        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_thirdPartyLogin");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }
}
