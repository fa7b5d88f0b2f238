/*
 * Lets a user sign in with a phone number and a one-time captcha: the user picks a country code,
 * requests a captcha, then submits the number and the captcha. bindViews wires every view listener
 * once the layout is inflated. requestCaptcha and login check the inputs in the same order before
 * calling LoginLogic, and a successful login body goes to handleLoginResponse. The text of
 * countryCodeText is the country code both requests send, and a StatusNotifier update can replace
 * it. A one-second countdown in a static Timer locks the captcha button, and onDestroy cancels it.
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
import android.widget.TextView;

import com.pelnemex.account.AccountManager;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.LoginLogic;
import com.pelnemex.account.observable.AccountObservable;
import com.pelnemex.account.data.StatusNotifier;
import com.pelnemex.account.ui.activity.AccountCountryAreaActivity;
import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.CountryCodes;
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

import org.json.JSONObject;

/**
 * Built through newInstance with no arguments, so all state comes from the views and the shared
 * singletons it reads.
 */
public class PhoneLoginFragment extends Fragment {

    private AccountLoginActivity activity;
    /**
     * Prefixes the error lines logged by both network callbacks and the response parser.
     */
    private String logTag = "PwdLessCnFragment";

    //country-code
    private LinearLayout countryCodeLayout;
    /**
     * Its text is both what the user sees and the country code sent with each request.
     */
    private TextView countryCodeText;
    private EditText phoneInput;
    private TextView phoneErrorText;
    private EditText captchaInput;
    private TextView captchaErrorText;
    /**
     * Disabled while the countdown runs and re-enabled when it reaches zero.
     */
    private TextView getCaptchaButton;
    private TextView loginButton;
    private LinearLayout policyLayout;
    /**
     * Its selected flag decides whether loginButton is enabled.
     */
    private ImageView checkBox;
    private TextView policyText;
    private LinearLayout existAccountLayout;
    private ImageView clearPhoneIcon;

    private View rootView;

    /**
     * The update argument must be a String, or the cast throws. The null check covers updates that
     * arrive after onCreate registers the observer but before onCreateView binds the views.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AccountLoginActivity, or this cast throws. The listeners use the
        // field for intents, toasts and the presenter.
        activity = (AccountLoginActivity) getActivity();
        // Registered here and removed in onDestroy, so updates reach this fragment for its whole
        // lifetime.
        StatusNotifier.getInstance().addObserver(countryCodeObserver);
    }

    @Override
    public void onDestroy() {
        StatusNotifier.getInstance().deleteObserver(countryCodeObserver);
        // Stops further ticks, so the countdown does not keep updating the button after the
        // fragment is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without a parent, and bindViews runs at once, so every listener is
        // in place before the view is returned.
        rootView = inflater.inflate(R.layout.layout_account_login_less_pwd_cn, null);
        bindViews(rootView);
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

    private void bindViews(View view) {
        //country code
        countryCodeLayout = view.findViewById(R.id.ll_country_code);
        countryCodeText = view.findViewById(R.id.tv_country_code);
        phoneInput = view.findViewById(R.id.et_phone);
        phoneErrorText = view.findViewById(R.id.tv_phone_error);
        captchaInput = view.findViewById(R.id.et_captcha);
        captchaErrorText = view.findViewById(R.id.tv_captcha_error);
        getCaptchaButton = view.findViewById(R.id.tv_get);
        loginButton = view.findViewById(R.id.tv_login);
        policyLayout = view.findViewById(R.id.ll_policy);
        checkBox = view.findViewById(R.id.iv_check_box);
        policyText = view.findViewById(R.id.tv_policy);
        existAccountLayout = view.findViewById(R.id.ll_exist_account_login);
        clearPhoneIcon = view.findViewById(R.id.iv_clear_phone_icon);

        // INVISIBLE, not GONE, keeps the error rows' space, so showing an error later does not
        // shift the layout.
        phoneErrorText.setVisibility(View.INVISIBLE);
        captchaErrorText.setVisibility(View.INVISIBLE);
        bindClearButton(clearPhoneIcon, phoneInput);

        // Starts selected, which matches the checkbox rule that login is allowed only while it is
        // selected. The button's enabled state is not set here.
        checkBox.setSelected(true);
        countryCodeLayout.setOnClickListener(countryCodeClickListener);
        getCaptchaButton.setOnClickListener(getCaptchaClickListener);
        loginButton.setOnClickListener(loginClickListener);
        checkBox.setOnClickListener(checkBoxClickListener);
        existAccountLayout.setOnClickListener(existAccountClickListener);

        phoneInput.setTypeface(Typeface.DEFAULT);
        // Shows the typed characters as they are instead of masking them.
        phoneInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        captchaInput.setTypeface(Typeface.DEFAULT);
        captchaInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Sets the first code shown. Later codes come through countryCodeObserver.
        countryCodeText.setText(CountryCodes.getCurrentCode());
        //隐私政策
        PolicyUtil.applyPolicyText(getActivity(), policyText);

        int actionRes = AccountManager.getInstance().getButtonBackground();
        // A value of 0 means no custom background, so the layout's own background stays.
        if (actionRes != 0) {
            loginButton.setBackgroundResource(actionRes);
        }
    }

    private View.OnClickListener countryCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, AccountCountryAreaActivity.class);
            // getText returns a CharSequence, so the extra is stored as a CharSequence, not as a
            // String.
            intent.putExtra("default_key", countryCodeText.getText());
            ActivityNavigator.startActivityWithAnim(activity, intent);
        }
    };

    public static Fragment newInstance() {
        // No arguments bundle is attached.
        return new PhoneLoginFragment();
    }

    private View.OnClickListener getCaptchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestCaptcha();
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the selection and enables login to match. A click on a selected box disables
            // login, and a second click enables it again.
            checkBox.setSelected(!checkBox.isSelected());
            loginButton.setEnabled(checkBox.isSelected());
        }
    };

    private View.OnClickListener existAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.getPresenter().showDefault();
        }
    };

    private void requestCaptcha() {

        // Both values are read before the checks and sent unchanged, with no trimming.
        String countryCode = countryCodeText.getText().toString();
        String phoneInputStr = phoneInput.getText().toString();
        // Checks run in order: an empty phone, then a non-digit phone, then the network. The first
        // failure shows its message and stops.
        if (TextUtils.isEmpty(phoneInputStr)) {
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phoneInputStr)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        // A phone error left from an earlier attempt is hidden only once the number passes both
        // checks.
        phoneErrorText.setVisibility(View.INVISIBLE);
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }

        // The countdown starts before the request is sent, so the button stays locked even if the
        // request fails.
        startCountdown();

        LoginLogic.sendPhoneCaptcha(countryCode, phoneInputStr, LoginLogic.SceneType.login, new StringCallback() {
            // onError gets no response, so the HTTP status is saved here. If no response arrives
            // at all, the field keeps its default 0 and the generic toast is shown.
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, logTag + " getPhoneCaptcha onError: " + responseCode);
                //429, captcha requested too frequently in a short time
                if (responseCode != 429) {
                    ToastUtils.show(activity, R.string.account_request_error);
                } else {
                    captchaErrorText.setText(R.string.account_captcha_count);
                    captchaErrorText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // The success body is only logged. Its content is not checked.
                AppLogger.log(logTag, "getPhoneCaptcha response: " + response);
            }
        });
    }

    private static Timer countdownTimer;

    /**
     * start countdown
     */
    private void startCountdown() {
        getCaptchaButton.setEnabled(false);
        // "60s" appears at once, and the first tick, run with delay 0, posts "60s" again.
        getCaptchaButton.setText("60s");
        // Cancelling any earlier timer leaves only one countdown running. Because the field is
        // static, all instances of this fragment share it.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // With delay 0 and period 1000 ms, the task runs 61 times (second 60 down to 0). That is
        // about 60 s before it cancels the timer and re-enables the button.
        countdownTimer.schedule(new TimerTask() {
            private int second = 60;

            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so every view change is posted
                // to the main-thread handler. The second is read here, before the decrement.
                final int shown = second;
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCaptchaButton.setText(shown + "s");
                    }
                });
                // The value shown was taken before this decrement. After the 0 tick, second
                // becomes -1 and the countdown ends.
                second--;
                if (second < 0) {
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
     * do login operation
     */
    private void login() {
        // Same checks as requestCaptcha, plus an empty-captcha check placed between the phone
        // checks and the network check.
        String countryCode = countryCodeText.getText().toString();
        String phoneInputStr = phoneInput.getText().toString();
        String captchaStr = captchaInput.getText().toString();
        if (TextUtils.isEmpty(phoneInputStr)) {
            phoneErrorText.setText(R.string.account_phone_empty);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        if (!ValidationUtil.isDigits(phoneInputStr)) {
            phoneErrorText.setText(R.string.account_phone_illegal);
            phoneErrorText.setVisibility(View.VISIBLE);
            return;
        }
        phoneErrorText.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(captchaStr)) {
            captchaErrorText.setText(R.string.account_captcha_empty);
            captchaErrorText.setVisibility(View.VISIBLE);
            return;
        }
        captchaErrorText.setVisibility(View.INVISIBLE);
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.account_not_net);
            return;
        }

        // No countdown here. The login button is never locked while a request is in flight.
        LoginLogic.loginByPhoneCaptcha(countryCode, phoneInputStr, captchaStr, new StringCallback() {
            private int responseCode;

            @Override
            public boolean validateReponse(Response response, int id) {
                responseCode = response.code();
                return super.validateReponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AppLogger.error(e, logTag + " login onError: ");
                //409, captcha error
                if (responseCode != 409) {
                    ToastUtils.show(activity, R.string.account_request_error);
                } else {
                    captchaErrorText.setText(R.string.account_captcha_error);
                    captchaErrorText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                handleLoginResponse(response);
            }
        });
    }

    /**
     * callback of login operation
     */
    private void handleLoginResponse(String response) {
        // An empty body counts as a failed login.
        if (TextUtils.isEmpty(response)) {
            ToastUtils.show(activity, R.string.account_login_fail);
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            String status = object.optString("status");
            // For example, {"status":"1","data":"abc"} shows the success toast, sends "abc" to the
            // observers and passes 2000 to finishActivityDelayed.
            if ("1".equals(status)) {
                String token = object.optString("data");
                // optString gives "" for a missing "data", which is no login.
                if (!TextUtils.isEmpty(token)) {
                    ToastUtils.show(activity, R.string.account_login_success);
                    // Observers of AccountObservable receive the raw token string.
                    AccountObservable.getInstance().dispatchEvent(token);
                    ActivityNavigator.finishActivityDelayed(activity, 2000);
                }
            } else {
                // optString never returns null, so this switch cannot throw. A missing status
                // yields "" and lands in default.
                switch (status) {
                    case "-206":
                        //captcha error
                        captchaErrorText.setText(R.string.account_captcha_error);
                        captchaErrorText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ToastUtils.show(activity, R.string.account_login_fail);
                        break;
                }
            }
        } catch (Exception e) {
            // Invalid JSON, or any other exception thrown while handling the body, ends in the
            // same failure toast.
            AppLogger.error(e, logTag + " parseResponse");
            ToastUtils.show(activity, R.string.account_login_fail);
        }
    }

    private void bindClearButton(final ImageView clearButton, final EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit, so the icon shows only while the field has text.
                clearButton.setVisibility(TextUtils.isEmpty(input.getText()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which then hides the icon.
                input.setText("");
            }
        });
    }
}
