/*
 * Lets a user set a new account password. The password and its confirmation must match and be at
 * least six characters long before PasswordLogic.changePassword is called with the user id and API
 * token from the intent. The submit button and the keyboard action on the confirm field both run
 * submitNewPassword, and the server reply goes to handleChangeResponse. On success the returned
 * data goes to TokenObservable and the screen closes; server error codes become field errors or
 * toasts.
 */
package com.pelnemex.account.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.PasswordLogic;
import com.pelnemex.account.observable.TokenObservable;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class AccountChangePwdActivity extends AppCompatActivity {
    private String logTag = "AccountChangePwdActivity";

    private AccountChangePwdActivity activity;

    /**
     * Read from the "user_id", "api_token" and "nick_name" extras. nickName is only displayed,
     * while a missing id or token blocks submission.
     */
    private String userId;
    private String apiToken;
    private String nickName;

    private TitleBar titleBar;
    private TextView accountNameView;
    private EditText passwordEdit;
    private TextView passwordErrorView;
    private EditText passwordConfirmEdit;
    private TextView confirmErrorView;
    private TextView submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_change_pwd);
        activity = this;
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        apiToken = intent.getStringExtra("api_token");
        nickName = intent.getStringExtra("nick_name");

        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back goes through ActivityNavigator.finishActivityWithAnim, the same path as the title
        // bar's back icon, instead of the default finish.
        goBack();
    }

    private void initViews() {
        StatusBarHelper.initStatusBar(this, true);
        titleBar = TitleBar.create(findViewById(R.id.rl_title_layout));
        titleBar.leftIcon.setOnClickListener(backListener);
        titleBar.titleText.setText(R.string.account_change_password);
        titleBar.titleText.setVisibility(View.VISIBLE);
        titleBar.rightText.setVisibility(View.INVISIBLE);
        accountNameView = (TextView) findViewById(R.id.tv_account_name);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordErrorView = (TextView) findViewById(R.id.tv_password_error);
        passwordConfirmEdit = (EditText) findViewById(R.id.et_password_confirm);
        confirmErrorView = (TextView) findViewById(R.id.tv_password_confirm_error);
        submitView = (TextView) findViewById(R.id.tv_sure);
        passwordErrorView.setVisibility(View.INVISIBLE);
        confirmErrorView.setVisibility(View.INVISIBLE);

        accountNameView.setText(nickName);
        submitView.setOnClickListener(submitListener);
        passwordConfirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on an IME send or done action, or on Enter key-down from a hardware
                // keyboard; the key-up of the same press is ignored, so one press submits once.
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitNewPassword();
                }
                return false;
            }
        });

        // 按钮背景定制
        int btnResource = AccountConfig.getInstance().getLoginButtonBackground();
        // A zero resource id means no custom background is configured, and the layout's own
        // background stays.
        if (btnResource != 0) {
            submitView.setBackgroundResource(btnResource);
        }

    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(this);
    }

    /**
     * 提交新密码
     */
    private void submitNewPassword() {
        // Checks stop at the first failure: id and token present (toast), password non-empty and
        // at least 6 characters, then confirmation non-empty and equal to the password. Each error
        // view is hidden again once its check passes, so only the current problem shows; e.g.
        // "abc" fails the length check, and "abcdef" against "abcdeg" fails the match.
        final String pwd = passwordEdit.getText().toString();
        String confirmPwd = passwordConfirmEdit.getText().toString();

        if ((TextUtils.isEmpty(userId) || TextUtils.isEmpty(apiToken))) {
            ToastUtils.showToast(activity, R.string.account_request_error);
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            passwordErrorView.setText(R.string.account_password_empty);
            passwordErrorView.setVisibility(View.VISIBLE);
            return;
        }
        passwordErrorView.setVisibility(View.INVISIBLE);

        if (pwd.length() < 6) {
            passwordErrorView.setText(getString(R.string.account_change_password_min_length));
            passwordErrorView.setVisibility(View.VISIBLE);
            return;
        }
        passwordErrorView.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(confirmPwd)) {
            confirmErrorView.setText(R.string.account_password_empty);
            confirmErrorView.setVisibility(View.VISIBLE);
            return;
        }
        confirmErrorView.setVisibility(View.INVISIBLE);

        if (!pwd.equals(confirmPwd)) {
            confirmErrorView.setText(R.string.account_password_same);
            confirmErrorView.setVisibility(View.VISIBLE);

            confirmErrorView.setText(R.string.account_password_same);
            confirmErrorView.setVisibility(View.VISIBLE);
            return;
        }
        passwordErrorView.setVisibility(View.INVISIBLE);
        confirmErrorView.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.account_not_net);
            return;
        }
        // The password and its confirmation are both sent. Any transport or HTTP failure shows one
        // generic toast without reading the body.
        PasswordLogic.changePassword(userId, apiToken, pwd, confirmPwd, new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int i) {
                ToastUtils.showToast(activity, R.string.account_request_error);
            }

            @Override
            public void onResponse(String s, int i) {
                handleChangeResponse(s);
            }
        });
    }

    /**
     * 处理修改密码响应
     */
    private void handleChangeResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            ToastUtils.showToast(activity, R.string.account_request_error);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            // On success the returned data goes to TokenObservable, and the screen closes after 500
            // ms so the toast can be seen.
            if ("1".equals(status)) {
                String data = jsonObject.optString("data");
                if (data != null) {
                    ToastUtils.showToast(activity, R.string.account_change_password_success);
                    TokenObservable.getInstance().dispatchEvent(data);
                    ActivityNavigator.finishActivityDelayed(activity, 500);
                }
            } else {
                // optString gives an empty string for a missing status, so the switch never sees
                // null, and such replies get the default toast. -214 marks both fields with the
                // same message; the other listed codes show toasts.
                switch (status) {
                    case "-214":
                        passwordErrorView.setText(R.string.account_password_same);
                        passwordErrorView.setVisibility(View.VISIBLE);
                        confirmErrorView.setText(R.string.account_password_same);
                        confirmErrorView.setVisibility(View.VISIBLE);
                        break;
                    case "-202":
                        // 请求参数错误
                        ToastUtils.showToast(activity, R.string.account_error_param);
                        break;
                    case "-216":
                        // 字符串长度太长
                        ToastUtils.showToast(activity, R.string.account_error_too_long);
                        break;
                    default:
                        // 未知错误
                        ToastUtils.showToast(activity, R.string.account_request_error);
                        break;

                }
            }
        } catch (Exception e) {
            // A body that is not valid JSON ends up here.
            ToastUtils.showToast(activity, R.string.account_request_error);
        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitNewPassword();
        }
    };

}
