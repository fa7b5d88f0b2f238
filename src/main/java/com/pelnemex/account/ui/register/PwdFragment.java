/*
 * Drives the password sign-in form: two inputs with clear buttons, a password visibility toggle,
 * inline error labels, and a login request whose outcome is mapped back onto those labels or onto
 * toasts. onCreate must run first, because it stores the host, cast to AccountLoginActivity, that
 * the network check, toasts, finishing and the switch-login click all use. A login starts from the
 * login button or a keyboard action and passes local checks in attemptLogin. The request callback
 * then receives either a failure in onError or a body that goes to handleLoginResponse. On server
 * status "1" with data, the payload is dispatched through AccountObservable and the activity is
 * finished after 500 ms.
 */
package com.pelnemex.account.ui.register;

import android.graphics.Typeface;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnemex.account.AccountManager;
import com.pelnemex.account.R;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.common.ValidationUtil;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.common.logger.AppLogger;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PwdFragment extends Fragment {

    private AccountLoginActivity activity;
    private View rootView;
    private String logTag = "PwdFragment";

    // 账号登录页 UI
    private EditText accountInput;
    private TextView accountError;
    private EditText passwordInput;
    private TextView passwordError;
    private TextView loginButton;
    private LinearLayout lessPasswordLayout;
    private ImageView clearAccountIcon;
    private ImageView clearPasswordIcon;
    private ImageView togglePasswordIcon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host of any other type makes this cast throw ClassCastException.
        activity = (AccountLoginActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up and listeners attached here, so every view field is set before the
        // view is returned.
        rootView = inflater.inflate(R.layout.layout_account_login_pwd, null);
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

    @SuppressWarnings("ConstantConditions")
    private void initViews(View rootView) {
        accountInput = rootView.findViewById(R.id.et_account);
        accountError = rootView.findViewById(R.id.tv_account_error);
        passwordInput = rootView.findViewById(R.id.et_password);
        passwordError = rootView.findViewById(R.id.tv_password_error);
        loginButton = rootView.findViewById(R.id.tv_login);
        lessPasswordLayout = rootView.findViewById(R.id.ll_less_password_login);
        clearAccountIcon = rootView.findViewById(R.id.iv_clear_account_icon);
        clearPasswordIcon = rootView.findViewById(R.id.iv_clear_password_icon);
        togglePasswordIcon = rootView.findViewById(R.id.iv_set_pwd_icon);

        // INVISIBLE rather than GONE keeps the error lines' space reserved, so showing a message
        // later does not shift the form.
        accountError.setVisibility(View.INVISIBLE);
        passwordError.setVisibility(View.INVISIBLE);

        // Each clear icon's visibility follows whether its field holds text; see bindClearButton.
        bindClearButton(clearAccountIcon, accountInput);
        bindClearButton(clearPasswordIcon, passwordInput);
        loginButton.setOnClickListener(loginClickListener);
        lessPasswordLayout.setOnClickListener(switchLoginClickListener);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done, or a hardware Enter key-down all submit; the null check matters
                // because IME actions can arrive without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    attemptLogin();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the attempt.
                return false;
            }
        });
        accountInput.setTypeface(Typeface.DEFAULT);
        // The account field shows its characters in plain form.
        accountInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // 点击切换密码可见性
        togglePasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is read from the current transformation method rather than stored
                // separately, and the icon image is switched to match the new state.
                if (isPasswordVisible()) {
                    hidePassword();
                    togglePasswordIcon.setImageResource(R.mipmap.account_hide_pwd);
                } else {
                    showPassword();
                    togglePasswordIcon.setImageResource(R.mipmap.account_show_pwd);
                }
            }
        });
        // The initial icon is the hidden one, matching isPasswordVisible being false for any
        // method other than HideReturnsTransformationMethod.
        togglePasswordIcon.setImageResource(R.mipmap.account_hide_pwd);

        int actionBgRes = AccountManager.getInstance().getButtonBackground();
        // Zero means no custom background is configured, so the layout's own background stays.
        if (actionBgRes != 0) {
            loginButton.setBackgroundResource(actionBgRes);
        }
    }

    public static Fragment newInstance() {
        return new PwdFragment();
    }


    private boolean isPasswordVisible() {
        TransformationMethod method = passwordInput.getTransformationMethod();
        // A null method and a password method both count as hidden.
        return method != null && method instanceof HideReturnsTransformationMethod;
    }

    private void showPassword() {
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Moves the cursor to the end of the text after the transformation change.
        passwordInput.setSelection(passwordInput.getText().toString().length());
    }

    private void hidePassword() {
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setSelection(passwordInput.getText().toString().length());
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid account, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        String userAccount = accountInput.getText().toString();
        String userPassword = passwordInput.getText().toString();

        // Checks run in order and stop at the first failure: empty account, invalid account, empty
        // password, then no network. The account label is cleared only once the account passes,
        // and the password label keeps its previous state while the account check fails.
        if (TextUtils.isEmpty(userAccount)) {
            accountError.setText(R.string.account_account_empty);
            accountError.setVisibility(View.VISIBLE);
            return;
        }

        boolean isMail = ValidationUtil.isEmail(userAccount);
        // An account must satisfy either ValidationUtil.isEmail or ValidationUtil.isDigits;
        // failing both shows the illegal-account message.
        if (!isMail && !ValidationUtil.isDigits(userAccount)) {
            accountError.setText(R.string.account_account_illegal);
            accountError.setVisibility(View.VISIBLE);
            return;
        }

        accountError.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(userPassword)) {
            passwordError.setText(R.string.account_password_empty);
            passwordError.setVisibility(View.VISIBLE);
            return;
        }

        passwordError.setVisibility(View.INVISIBLE);

        // 检查网络是否正常
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showError(activity, R.string.account_not_net);
            return;
        }

        // 执行登录操作
        LoginLogic.login(userAccount, userPassword, new StringCallback() {
            // Recorded in validateReponse when a response arrives; it stays 0 when the request
            // fails without any response, which lands in the default branch of onError.
            private int statusCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                statusCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, logTag + " loginByPassword onError: ");
                // HTTP 401 is shown inline as a wrong password and 404 inline as an unknown
                // account; any other code, including 0, shows a generic request-error toast.
                switch (statusCode) {
                    case 401:
                        passwordError.setText(R.string.account_error_password);
                        passwordError.setVisibility(View.VISIBLE);
                        break;
                    case 404:
                        accountError.setText(R.string.account_error_not_exist);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showError(activity, R.string.account_request_error);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResponse(String response) {
        // An empty body counts as a failed login.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showError(activity, R.string.account_login_fail);
            return;
        }

        try {
            JSONObject resp = new JSONObject(response);
            // optString yields an empty string when status is missing, which falls to the default
            // failure toast and keeps null out of the string switch.
            String status = resp.optString("status");
            // Only status "1" counts as success. The data payload goes to AccountObservable before
            // the activity is finished.
            if ("1".equals(status)) {
                String data = resp.optString("data");
                // With status "1" but empty data, no message is shown and the activity stays open.
                if (!TextUtils.isEmpty(data)) {
                    //登陆成功
                    ToastUtils.showSuccess(activity, R.string.account_login_success);
                    AccountObservable.getInstance().dispatchEvent(data);
                    ActivityNavigator.finishActivityDelayed(activity, 500);
                }
            } else
                switch (status) {
                    case "-200":
                        accountError.setText(R.string.account_error_not_exist);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    case "-221":
                        accountError.setText(R.string.account_error_banned);
                        accountError.setVisibility(View.VISIBLE);
                        break;
                    case "-207":
                        passwordError.setText(R.string.account_error_password);
                        passwordError.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.showError(activity, R.string.account_login_fail);
                }

        } catch (Exception e) {
            // Any exception, such as a body that is not a JSON object, is logged and ends in the
            // same failure toast.
            AppLogger.error(e, logTag + " parseResponse");
            ToastUtils.showError(activity, R.string.account_login_fail);
        }
    }

    /**
     * 输入框绑定清除按钮，点击清除按钮会清空输入框中的内容
     *
     * @param clearButton 待设置的清除按钮
     * @param editNode    待绑定的输入框
     */
    private void bindClearButton(final ImageView clearButton, final EditText editNode) {
        // 监听输入框，随即修改清除按钮的显示与隐藏
        editNode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than the callback's sequence; non-empty
                // shows the button, and empty removes it from the layout with GONE.
                if (!TextUtils.isEmpty(editNode.getText())) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 点击清除按钮，清空输入框
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires onTextChanged, which then hides this button.
                editNode.setText("");
            }
        });
    }

    // 点击登录
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };

    // 点击切换登录方式
    private View.OnClickListener switchLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the choice of the other sign-in mode to the host activity's presenter; this
            // relies on activity having been set in onCreate.
            activity.getPresenter().showForRegion();
        }
    };
}
