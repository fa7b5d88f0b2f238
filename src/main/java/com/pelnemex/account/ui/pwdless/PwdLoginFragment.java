/*
 * Runs the account-and-password login screen, along with the entry buttons for third-party logins.
 * submitLogin checks the two fields and network access, then calls LoginLogic.login. It maps HTTP
 * failures by status code, and JSON replies by their "status" field, onto field errors or toasts;
 * on success it hands the reply's data to AccountObservable. Third-party buttons start provider
 * logins, whose results come back through the LoginCallbackManager listener set in initViews; that
 * listener drives the loading overlay and reuses handleLoginResponse. The loading flag and the two
 * error views are shared by both paths, and every outcome is logged as a Gson-serialised LogEvent.
 */
package com.pelnemex.account.ui.pwdless;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.log.LogEvent;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.log.LogClient;
import com.pelnemex.auth.provider.DingTalkAuth;
import com.pelnemex.auth.provider.WeChatAuth;
import com.pelnemex.auth.sdk.FacebookLogin;
import com.pelnemex.auth.sdk.GoogleLogin;
import com.pelnemex.auth.session.LoginCallbackManager;
import com.pelnemex.auth.util.ClickGuard;
import com.pelnemex.common.LanguageHelper;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.common.logger.AppLogger;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PwdLoginFragment extends Fragment {
    /**
     * Set by a cast in onCreate, so the hosting activity must be an AccountLoginActivity or
     * onCreate throws ClassCastException.
     */
    private AccountLoginActivity activity;
    private View rootView;

    private EditText accountEdit;
    private TextView accountError;
    private ConstraintLayout loadingLayout;
    private ImageView loadingIcon;
    private TextView passwordError;
    private ImageView clearAccountIcon;
    private EditText passwordEdit;
    private TextView loginButton;
    private ImageView clearPasswordIcon;
    private ImageView showPwdIcon;
    private ImageView wechatIcon;
    private ImageView dingtalkIcon;
    private ConstraintLayout authCnLayout;
    private ConstraintLayout authLayout;
    private ImageView facebookIcon;
    private ImageView googleIcon;
    private TextView policyText;
    private ImageView checkBox;

    private String tag = "PwdFragment";

    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The login button follows the box only after a tap; initViews ticks the box without
            // changing the button's enabled state from the layout.
            checkBox.setSelected(!checkBox.isSelected());
            loginButton.setEnabled(checkBox.isSelected());
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click event is logged before validation, so it is recorded even when submitLogin
            // rejects the input.
            logClickLogin("pwd");
            submitLogin();
        }
    };

    private OnClickListener dingtalkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each third-party listener returns early while ClickGuard.isFastRepeat() is true, and
            // logs its click only after the provider login call.
            if (ClickGuard.isFastRepeat()) return;

            DingTalkAuth.login(getActivity());
            logThirdPartyClick("Ding");
        }
    };

    private OnClickListener wechatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastRepeat()) return;

            WeChatAuth.login(getActivity());
            logThirdPartyClick("WeChat");
        }
    };

    private OnClickListener googleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastRepeat()) return;

            GoogleLogin.getInstance().login(getActivity(), 100);
            logThirdPartyClick("Google");
        }
    };

    private OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastRepeat()) return;

            FacebookLogin.getInstance().login(getActivity());
            logThirdPartyClick("Facebook");
        }
    };

    private Animation loadingAnimation;
    /**
     * True from showLoading until hideLoading; the back-key handler in onResume reads it.
     */
    private boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AccountLoginActivity) getActivity();
        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.account_refresh_circle);
    }

    @Override
    public void onDestroy() {
        // Stops the spinner animation before the fragment goes away.
        hideLoading();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null parent, the root element's layout_ attributes are not resolved against
        // container.
        rootView = inflater.inflate(R.layout.layout_account_login_pwd, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root must be focusable and focused to receive key events. Back key-up while
            // loading dismisses only the overlay and consumes the key. In every other case,
            // returning false lets the activity handle it.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (loading) {
                            hideLoading();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initViews(View container) {
        accountEdit = container.findViewById(R.id.et_account);
        accountError = container.findViewById(R.id.tv_account_error);
        passwordEdit = container.findViewById(R.id.et_password);
        passwordError = container.findViewById(R.id.tv_password_error);
        loginButton = container.findViewById(R.id.tv_login);
        clearAccountIcon = container.findViewById(R.id.iv_clear_account_icon);
        clearPasswordIcon = container.findViewById(R.id.iv_clear_password_icon);
        showPwdIcon = container.findViewById(R.id.iv_set_pwd_icon);
        wechatIcon = container.findViewById(R.id.iv_wechat);
        dingtalkIcon = container.findViewById(R.id.iv_dingtalk);
        facebookIcon = container.findViewById(R.id.iv_facebook);
        googleIcon = container.findViewById(R.id.iv_google);
        loadingLayout = container.findViewById(R.id.cl_loading);
        loadingIcon = container.findViewById(R.id.iv_loading);
        authCnLayout = container.findViewById(R.id.cl_auth_cn);
        authLayout = container.findViewById(R.id.cl_auth);
        policyText = container.findViewById(R.id.tv_policy);
        checkBox = container.findViewById(R.id.iv_check_box);

        accountError.setVisibility(View.INVISIBLE);
        passwordError.setVisibility(View.INVISIBLE);

        // The China layout and the other auth layout are mutually exclusive; after that choice,
        // disabling third-party login in AccountConfig hides both.
        if (LanguageHelper.isChina()) {
            authCnLayout.setVisibility(View.VISIBLE);
            authLayout.setVisibility(View.GONE);
        } else {
            authCnLayout.setVisibility(View.GONE);
            authLayout.setVisibility(View.VISIBLE);
        }

        if (!AccountConfig.getInstance().isThirdLoginEnabled()) {
            authCnLayout.setVisibility(View.GONE);
        }

        if (!AccountConfig.getInstance().isThirdLoginEnabled()) {
            authLayout.setVisibility(View.GONE);
        }

        bindClearButton(clearAccountIcon, accountEdit);
        bindClearButton(clearPasswordIcon, passwordEdit);

        // The agreement box starts ticked, so the password action listener can submit right away.
        checkBox.setSelected(true);

        loginButton.setOnClickListener(loginClickListener);

        wechatIcon.setOnClickListener(wechatClickListener);

        dingtalkIcon.setOnClickListener(dingtalkClickListener);

        checkBox.setOnClickListener(checkBoxClickListener);

        facebookIcon.setOnClickListener(facebookClickListener);

        googleIcon.setOnClickListener(googleClickListener);

        // Password input types default to a monospace face; forcing DEFAULT keeps both fields in
        // the same font.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send or a hardware Enter key-down all submit, as the login button does only
                // while the agreement box is ticked. Matching only ACTION_DOWN makes one Enter
                // press submit once.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_DOWN == event.getAction()))) {
                    if (checkBox.isSelected()) {
                        submitLogin();
                    }
                }
                // Returning false leaves the action unconsumed, so the editor still applies its
                // default handling.
                return false;
            }
        });

        accountEdit.setTypeface(Typeface.DEFAULT);
        // This only affects the account field; isPasswordVisible inspects passwordEdit alone.
        accountEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        showPwdIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the toggle, the icon shows the new state: account_show_pwd while the text
                // is readable, account_hide_pwd while it is masked.
                if (isPasswordVisible()) {
                    hidePassword();
                    showPwdIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    showPwdIcon.setImageResource(R.mipmap.account_show_pwd);
                }

            }
        });

        // The starting icon is the one the hide branch sets.
        showPwdIcon.setImageResource(R.mipmap.account_hide_pwd);

        int buttonBackground = AccountConfig.getInstance().getLoginButtonBackground();
        // 0 is never a valid resource id, so it means no configured background and the layout's
        // own background stays.
        if (buttonBackground != 0) {
            loginButton.setBackgroundResource(buttonBackground);
        }

        AccountPolicyUtil.applyPolicyText(getActivity(), policyText);

        // Results of third-party logins arrive here. onSuccess parses msg with the same JSON rules
        // as a password login, and it hides the overlay only after parsing. onFailure appends msg
        // to the failure text, or nothing when msg is null.
        LoginCallbackManager.getInstance().setListener(new LoginCallbackManager.LoginListener() {
            @Override
            public void onLoginStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String type, String msg) {
                boolean success = handleLoginResponse(msg);
                hideLoading();
                if (success) {
                    logLoginSuccess(type);
                }
            }

            @Override
            public void onFailure(String type, String msg) {
                ToastUtils.showText(getContext(), getString(R.string.account_login_fail) + (msg == null ? "" : msg));
                hideLoading();
                logLoginFailed(type, msg);
            }
        });
    }

    public static Fragment newInstance() {
        return new PwdLoginFragment();
    }

    private boolean isPasswordVisible() {
        TransformationMethod transformationMethod = passwordEdit.getTransformationMethod();
        // Only HideReturnsTransformationMethod counts as visible; the PasswordTransformationMethod
        // set by hidePassword, or no method at all, counts as hidden.
        return transformationMethod != null && transformationMethod instanceof HideReturnsTransformationMethod;
    }

    private void showPassword() {
        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Moves the cursor back to the end of the text after the transformation changes.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    private void hidePassword() {
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * Checks run in order: account empty, account neither digits nor email, password empty, then
     * network. The first failure shows its message and stops. For example, account "abc" shows the
     * illegal-account error and the password is not checked, so an earlier password error stays
     * visible. This path never calls showLoading.
     */
    private void submitLogin() {
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(account)) {
            accountError.setText(R.string.account_account_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else if (!ValidationUtil.isDigits(account) && !ValidationUtil.isEmail(account)) {
            accountError.setText(R.string.account_account_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        } else {
            accountError.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(password)) {
            passwordError.setText(R.string.account_password_empty);
            passwordError.setVisibility(View.VISIBLE);
            return;
        } else {
            passwordError.setVisibility(View.INVISIBLE);
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showError(activity, R.string.account_not_net);
            return;
        }

        LoginLogic.login(account, password, new StringCallback() {
            // Captured in validateReponse so onError can branch on the HTTP code; it stays 0 if no
            // response reached that hook, which falls to the default toast.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                // Delegating keeps the library's own success test; a response it rejects is
                // reported through onError.
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, tag + " loginByPassword onError: ");
                switch (statusCode) {
                    case 404://账号不存在
                        accountError.setText(R.string.account_error_not_exist);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    case 401://密码错误
                        passwordError.setText(R.string.account_error_password);
                        passwordError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showError(activity, R.string.account_request_error);
                        break;
                }
                // The cause logged is the numeric status as text, for example "401", or "0" when
                // no response was seen.
                logLoginFailed("pwd", String.valueOf(statusCode));
            }

            @Override
            public void onResponse(String response, int id) {
                // An HTTP-level success can still be a failed login; that is decided by the JSON
                // status inside handleLoginResponse.
                if (handleLoginResponse(response)) {
                    logLoginSuccess("pwd");
                }
            }
        });
    }

    /**
     * Status "1" passes the raw data string to the login observers. Known error codes mark the
     * matching field; any other status, including a missing one, gives a generic failure toast.
     * Returns whether the login succeeded.
     */
    private boolean handleLoginResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showError(activity, R.string.account_login_fail);
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            if ("1".equals(status)) {
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.showSuccess(activity, R.string.account_login_success);
                    AccountObservable.getInstance().dispatchEvent(data);
                    return true;
                }
            } else {
                switch (status) {
                    case "-200"://账号不存在
                        accountError.setText(R.string.account_error_not_exist);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    case "-221"://封禁账号
                        accountError.setText(R.string.account_error_banned);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    case "-207"://密码错误
                        passwordError.setText(R.string.account_error_password);
                        passwordError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showError(activity, R.string.account_login_fail);
                        break;
                }
            }

        } catch (Exception e) {
            // Malformed JSON is logged and shown as a failed login.
            AppLogger.error(e, tag + " parseResponse");
            ToastUtils.showError(activity, R.string.account_login_fail);
        }
        // Reached by every path except status "1" with data, so only a dispatched login returns
        // true.
        return false;
    }

    /**
     * The clear icon tracks the field on every change; tapping it sets empty text, which fires
     * onTextChanged and hides the icon again. Until the first change, the icon keeps its layout
     * visibility.
     */
    private void bindClearButton(ImageView clearIcon, EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearIcon.setVisibility(TextUtils.isEmpty(edit.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
            }
        });
    }

    private void showLoading() {
        // The views are null before onCreateView, so calls made earlier are ignored and the
        // loading flag is left unchanged. reset plus clearAnimation restarts the spinner from its
        // first frame.
        if (loadingLayout != null && loadingIcon != null && loadingAnimation != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnimation.reset();
            loadingIcon.clearAnimation();
            loadingIcon.startAnimation(loadingAnimation);
            loading = true;
        }
    }

    private void hideLoading() {
        if (loadingLayout != null && loadingIcon != null && loadingAnimation != null) {
            loadingAnimation.reset();
            loadingIcon.clearAnimation();
            // Cleared before the layout is hidden, so the back-key handler stops consuming back
            // presses.
            loading = false;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void logClickLogin(String loginType) {
        // Each logging helper builds a LogEvent with a login-method parameter, serialises it with
        // Gson, and sends it to the "LogRecord" logger.
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", loginType));

        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_login");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    private void logLoginSuccess(String loginType) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", loginType));

        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginSuccessfully");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        // Only the success event goes through logDelayed, with 3000L; the other events use log.
        LogClient.getInstance().getLogger("LogRecord").logDelayed(content, 3000L);
    }

    private void logLoginFailed(String loginType, String msg) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", loginType));
        // msg can be null, as passed through from LoginCallbackManager's onFailure.
        params.add(new LogEvent.LogParam("__causeOfFailure__", msg));

        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("loginFailed");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }

    private void logThirdPartyClick(String type) {
        List<LogEvent.LogParam> params = new ArrayList<>();
        params.add(new LogEvent.LogParam("__loginMethod__", type));

        LogEvent logEvent = new LogEvent();
        logEvent.setEvent("click_thirdPartyLogin");
        logEvent.setParams(params);
        String content = new Gson().toJson(logEvent);
        LogClient.getInstance().getLogger("LogRecord").log(content);
    }
}
