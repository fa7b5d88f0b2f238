/*
 * Chooses which login fragment fills the content container. showDefault shows the password login
 * page, and showForRegion shows one of two passwordless pages depending on whether LanguageHelper
 * reports China. All three fragments are created once in the constructor and reused, so repeated
 * switches put the same instances back into the container.
 */
package com.pelnemex.account.ui.flow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnemex.account.R;
import com.pelnemex.account.ui.pwdless.PwdLessCnFragment;
import com.pelnemex.account.ui.pwdless.PwdLessFragment;
import com.pelnemex.account.ui.pwdless.PwdLoginFragment;
import com.pelnemex.common.LanguageHelper;

/**
 * Description: 主页面切换器 — 根据地区显示对应 Fragment
 */
public class PrimaryPageSwitcher {

    private FragmentManager fragmentManager;
    private Fragment primaryFragment;
    private Fragment secondaryFragment;
    private Fragment defaultFragment;

    public PrimaryPageSwitcher(FragmentManager fm) {
        this.fragmentManager = fm;
        this.primaryFragment = PwdLessCnFragment.newInstance();
        this.secondaryFragment = PwdLessFragment.newInstance();
        this.defaultFragment = PwdLoginFragment.newInstance();
    }

    /**
     * 默认显示密码登录页
     */
    public void showDefault() {
        switchTo(defaultFragment);
    }

    /**
     * 根据地区显示免密登录页
     */
    public void showForRegion() {
        if (LanguageHelper.isChina()) {
            switchTo(primaryFragment);
        } else {
            switchTo(secondaryFragment);
        }
    }

    /**
     * replace removes whatever fragment currently sits in fl_content_layout before adding this
     * one. commit only schedules the transaction, and calling it after the activity has saved its
     * state throws IllegalStateException.
     */
    private void switchTo(Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.fl_content_layout, fragment)
                .show(fragment)
                .commit();
    }
}
