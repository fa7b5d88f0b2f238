/*
 * Puts one of two registration fragments into the content container, choosing by whether
 * LanguageHelper reports China. Both fragments are created in the constructor, so each
 * showForRegion call reuses the same instance.
 */
package com.pelnemex.account.ui.flow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.pwdless.RegisterCnFragment;
import com.pelnemex.account.ui.pwdless.RegisterFragment;
import com.pelnemex.common.LanguageHelper;

/**
 * Description: 简单页面切换器
 */
public class SimplePageSwitcher {

    private FragmentManager fragmentManager;
    private Fragment primaryFragment;
    private Fragment secondaryFragment;

    public SimplePageSwitcher(FragmentManager fm) {
        this.fragmentManager = fm;
        this.primaryFragment = RegisterCnFragment.newInstance();
        this.secondaryFragment = RegisterFragment.newInstance();
    }

    public void showForRegion() {
        if (LanguageHelper.isChina()) {
            switchTo(primaryFragment);
        } else {
            switchTo(secondaryFragment);
        }
    }

    /**
     * replace swaps out whatever occupies fl_content_layout, and commit applies the change later
     * on the main thread rather than immediately.
     */
    private void switchTo(Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.fl_content_layout, fragment)
                .show(fragment)
                .commit();
    }
}
