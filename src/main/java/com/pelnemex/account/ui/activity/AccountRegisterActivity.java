/*
 * Hosts the registration screen, whose content page a SimplePageSwitcher shows over the support
 * fragment manager. The title bar's right text is labelled as login. Tapping it, the back icon or
 * the system back button all finish this screen with the navigator's animation, returning to
 * whatever opened it.
 */
package com.pelnemex.account.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.flow.ActivityNavigator;
import com.pelnemex.account.ui.flow.SimplePageSwitcher;
import com.pelnemex.account.ui.flow.StatusBarHelper;
import com.pelnemex.account.ui.titlebar.TitleBar;

/**
 * 注册界面
 */
public class AccountRegisterActivity extends AppCompatActivity {
    private SimplePageSwitcher presenter;

    public SimplePageSwitcher getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register);
        // Must exist before initView, which asks it for the region page.
        presenter = new SimplePageSwitcher(getSupportFragmentManager());

        titleBar = TitleBar.create(findViewById(R.id.rl_title_layout));
        initView();
    }

    private TitleBar titleBar;

    private void initView() {
        StatusBarHelper.setStatusBar(this, true);
        titleBar.leftIcon.setOnClickListener(backListener);
        // The label offers login, but the tap handler only closes this screen.
        titleBar.rightText.setText(R.string.account_login);
        titleBar.rightText.setOnClickListener(loginListener);
        getPresenter().showForRegion();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        ActivityNavigator.finishActivityWithAnim(AccountRegisterActivity.this);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * Going to login means closing this screen rather than starting another activity.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };
}
