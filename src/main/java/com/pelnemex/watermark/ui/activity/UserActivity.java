/*
 * Shows the user center screen. It displays the avatar and nickname from LoginManager and routes
 * taps to the account, login, member, market, about, feedback and QQ-group actions. userObserver
 * is added to LoginManager in onCreate and removed in onDestroy; it reposts refreshUserInfo to the
 * main handler whenever LoginManager notifies. A UserViewModel LiveData pushes UserState into the
 * data-binding layout. The avatar loads once at creation and again only when
 * AccountActivity.accountChanged is set. The nickname is rewritten on every refresh.
 */
package com.pelnemex.watermark.ui.activity;

import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.common.AppUtil;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.AccountRefresher;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.pelnemex.watermark.binding.UserLayoutBinding;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;
import com.pelnemex.watermark.ui.util.QqHelper;
import com.pelnemex.watermark.viewmodel.UserViewModel;
import com.pelnemex.watermark.viewmodel.user.UserState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Observable;
import java.util.Observer;

public class UserActivity extends CommonActivity {

    private CommonActivity activity;
    private UserLayoutBinding binding;

    private UserViewModel viewModel;

    /**
     * update reposts to the main handler, so refreshUserInfo always touches the views from the
     * main thread.
     */
    private Observer userObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshUserInfo();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_user);
        setupToolbar(binding.getRoot());

        // The layout's click bindings call ClickHandler.handleClick with the tapped view.
        binding.setHandler(new ClickHandler());

        // Scoped to this activity through the standard ViewModelProvider, so the same
        // UserViewModel is returned across configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(UserViewModel.class);

        // 默认更新
        viewModel.getUserState().observe(this, new android.arch.lifecycle.Observer<UserState>() {
            @Override
            public void onChanged(UserState userState) {
                binding.setViewModel(userState);
            }
        });

        // Edits the current UserState and sets it back, which passes the new value to the binding
        // through the observer above.
        UserState state = viewModel.getUserState().getValue();
        state.setNickname("test");
        viewModel.getUserState().setValue(state);

        // Registered here and removed in onDestroy. The two calls must stay paired, or
        // LoginManager keeps a reference to a destroyed activity.
        LoginManager.getInstance().addObserver(userObserver);
        // Runs after the observer is added. If the refresh leads LoginManager to notify,
        // userObserver is already listening.
        AccountRefresher.getInstance().refresh();

        // Loads the avatar at creation whenever user info exists, whatever the state of the
        // accountChanged flag.
        refreshAvatar();
    }

    private void refreshAvatar() {
        UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
        if (userInfo != null && userInfo.getUserInfo() != null) {
            String url = userInfo.getUserInfo().getAvatar();
            loadAvatar(binding.avatarImage, url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume updates the name and login state after returning from the
        // login or account screens.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().deleteObserver(userObserver);
    }

    private void setupToolbar(View view) {
        TitleBarHolder holder = TitleBarHolder.of(view);

        holder.title.setText(R.string.user_center);
        holder.leftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithSlide();
            }
        });
    }

    public void refreshUserInfo() {
        // A posted refresh can arrive after the activity has begun finishing, so the views are
        // left alone then.
        if (isFinishing()) {
            // 已结束
            return;
        }

        UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
        // All three conditions must hold. Otherwise the default portrait and the login prompt are
        // shown.
        if (userInfo != null && userInfo.getUserInfo() != null && LoginManager.getInstance().isLoggedIn()) {
            // The avatar is reloaded only while the static AccountActivity.accountChanged flag is
            // set, and the flag is then cleared. The nickname is rewritten on every refresh.
            if (AccountActivity.accountChanged) {
                String url = userInfo.getUserInfo().getAvatar();
                loadAvatar(binding.avatarImage, url);
                AccountActivity.accountChanged = false;
            }

            binding.userNameText.setText(userInfo.getUserInfo().getNickname());
        } else {
            binding.avatarImage.setImageResource(R.mipmap.user_portrait_df);
            binding.userNameText.setText(R.string.user_click_login);
        }
    }

    private void loadAvatar(ImageView imageView, String url) {
        // Uses the image loader with the shared avatar options and no listener.
        ImageLoader.getInstance().displayImage(
                url,
                imageView,
                ImageLoaders.getInstance().getAvatarOptions(),
                null
        );
    }

    public class ClickHandler {
        public void handleClick(View v) {
            // Dispatches on the tapped view's ID. IDs not listed here are ignored.
            switch (v.getId()) {
                case R.id.iv_user_portrait:
                    // A logged-in user goes to AccountActivity and anyone else to the login
                    // screen.
                    if (LoginManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(activity, AccountActivity.class);
                        startActivityWithSlide(intent);
                    } else {
                        Intent intent = new Intent(activity, AccountLoginActivity.class);
                        startActivityWithSlide(intent);
                    }
                    break;
                case R.id.tv_user_name:
                    // 登录信息(未登录时)
                    if (!LoginManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(activity, AccountLoginActivity.class);
                        startActivityWithSlide(intent);
                    }
                    break;
                case R.id.rl_buy:
                    //  会员中心
                    if (LoginManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(activity, MemberActivity.class);
                        startActivityWithSlide(intent);
                    } else {
                        Intent intent = new Intent(activity, AccountLoginActivity.class);
                        startActivityWithSlide(intent);
                    }
                    break;
                case R.id.rl_good:
                    // 去评价
                    AppUtil.openMarketDetails(activity, getPackageName());
                    break;
                case R.id.rl_about:
                    // 关于我们
                    Intent aboutIntent = new Intent(activity, AboutActivity.class);
                    startActivityWithSlide(aboutIntent);
                    break;
                case R.id.rl_feedback:
                    // 意见反馈
                    Intent feedbackIntent = new Intent(activity, FeedbackActivity.class);
                    startActivityWithSlide(feedbackIntent);
                    break;
                case R.id.tv_add_qq:
                    // 交流群
                    joinQqGroup();
                    break;
            }
        }
    }

    private void joinQqGroup() {
        // Without a network, a toast is shown and joinGroup is never called.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.current_no_net);
            return;
        }

        final String key = "YOUR_QQ_GROUP_KEY";
        boolean result = QqHelper.joinGroup(this, key);
        // A false result from joinGroup shows the qq_not_exist toast.
        if (!result) {
            ToastUtils.showToast(this, R.string.qq_not_exist);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }

}
