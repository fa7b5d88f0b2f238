package com.pelnemex.account.ui.flow;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;

import com.pelnemex.account.AccountResources;
import com.pelnemex.account.ui.pwdless.RegisterCnFragment;
import com.pelnemex.account.ui.pwdless.RegisterFragment;
import com.pelnemex.common.RegionUtil;

/**
 * Description: 简单页面切换器
 */
public class SimplePageSwitcher {

    private i fragmentManager;
    private Fragment primaryFragment;
    private Fragment secondaryFragment;

    /**
     * Both register fragments are built up front, and showForRegion reuses the same instance on
     * each call.
     */
    public SimplePageSwitcher(i fm) {
        this.fragmentManager = fm;
        this.primaryFragment = RegisterCnFragment.newInstance();
        this.secondaryFragment = RegisterFragment.newInstance();
    }

    /**
     * The China region picks RegisterCnFragment; otherwise RegisterFragment is used.
     */
    public void showForRegion() {
        if (RegionUtil.isChinaRegion()) {
            switchTo(primaryFragment);
        } else {
            switchTo(secondaryFragment);
        }
    }

    /**
     * The target container is fl_content_layout, the same one PrimaryPageSwitcher uses.
     */
    private void switchTo(Fragment fragment) {
        fragmentManager.a()
                .a(AccountResources.id.fl_content_layout, fragment)
                .b(fragment)
                .d();
    }
}
