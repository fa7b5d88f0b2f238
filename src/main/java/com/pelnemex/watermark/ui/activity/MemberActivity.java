/*
 * Member center screen. It shows the current user's avatar and nickname and the license state, and
 * for non-members it offers three purchase plans. The plan choice lives only in the selected state
 * of three layouts, with lifetime selected by default; buying builds a checkout address for the
 * chosen plan and opens it with a VIEW intent. Each onStart redraws the user header, shows the
 * license VipManager already holds, then requests fresh license data; a status "1" reply is stored
 * in VipManager and shown. The isChinese flag, fixed when the instance is built, picks the prices,
 * the checkout addresses and whether the identity token is appended.
 */
package com.pelnemex.watermark.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.LanguageHelper;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.api.LicenseRequest;
import com.pelnemex.watermark.account.bean.LicenseInfo;
import com.pelnemex.watermark.account.bean.UserInfo;
import com.pelnemex.watermark.binding.UserBindingBase;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class MemberActivity extends CommonActivity {
    /**
     * This tag is used only when logging a failed license request.
     */
    private String tag = MemberActivity.class.getSimpleName();
    private Activity activity;

    private UserBindingBase binding;

    private LinearLayout vipBuyLayout;
    private LinearLayout quarterLayout;
    private LinearLayout yearLayout;
    private RelativeLayout lifetimeLayout;
    private TextView quarterPriceText;
    private TextView yearPriceText;
    private TextView lifetimePriceText;
    private TextView buyNowText;

    /**
     * The flag needs an exact match on "zh_CN"; any other language code gets the non-Chinese
     * prices and checkout addresses.
     */
    private final boolean isChinese = "zh_CN".equals(LanguageHelper.getLanguage());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_member);
        initView(binding.getRoot());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The refresh runs in onStart rather than onCreate, so returning from the browser checkout
        // or another screen reloads the user and license state.
        refreshUserInfo();
    }

    private void initView(View rootView) {
        final TitleBarHolder titleBar = TitleBarHolder.of(rootView);
        titleBar.title.setText(R.string.member_center);
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });

        // These views are not exposed as binding fields here, so they are found by id under the
        // bound root.
        vipBuyLayout = rootView.findViewById(R.id.ll_vip_buy_layout);
        quarterLayout = rootView.findViewById(R.id.ll_vip_quarter);
        yearLayout = rootView.findViewById(R.id.ll_vip_year);
        lifetimeLayout = rootView.findViewById(R.id.rl_vip_life);
        quarterPriceText = rootView.findViewById(R.id.tv_vip_q);
        yearPriceText = rootView.findViewById(R.id.tv_vip_y);
        lifetimePriceText = rootView.findViewById(R.id.tv_vip_l);
        buyNowText = rootView.findViewById(R.id.tv_buy_now);

        // The price labels are fixed strings chosen by isChinese; nothing on this screen fetches
        // them.
        quarterPriceText.setText(isChinese ? "\u00A559" : "$9.99");
        yearPriceText.setText(isChinese ? "\u00A579" : "$14.99");
        lifetimePriceText.setText(isChinese ? "\u00A599" : "$19.99");

        // Lifetime starts selected, and each of the three click handlers below selects exactly one
        // layout and clears the other two, so exactly one plan is always selected.
        lifetimeLayout.setSelected(true);
        quarterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quarterLayout.setSelected(true);
                yearLayout.setSelected(false);
                lifetimeLayout.setSelected(false);
            }
        });
        yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quarterLayout.setSelected(false);
                yearLayout.setSelected(true);
                lifetimeLayout.setSelected(false);
            }
        });
        lifetimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quarterLayout.setSelected(false);
                yearLayout.setSelected(false);
                lifetimeLayout.setSelected(true);
            }
        });
        buyNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read back from the views; because exactly one is selected,
                // buyMembership always gets exactly one true flag from here.
                boolean lifetime = lifetimeLayout.isSelected();
                boolean year = yearLayout.isSelected();
                boolean quarter = quarterLayout.isSelected();
                buyMembership(lifetime, year, quarter);
            }
        });

        // These two shortcut views skip the selection and buy the year or lifetime plan directly.
        binding.vipYearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyMembership(false, true, false);
            }
        });
        binding.vipLifeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyMembership(true, false, false);
            }
        });
    }

    /**
     * The flags are checked in order lifetime, year, quarter, so the first true one wins; with all
     * three false the base address stays empty. For a Chinese-locale lifetime purchase with a
     * signed-in user, the result is the lifetime base address, then the fixed marker parameter,
     * then "&identity_token=" and the token.
     */
    private void buyMembership(boolean lifetime, boolean year, boolean quarter) {

        StringBuilder stringBuilder = new StringBuilder();
        if (lifetime) {
            stringBuilder.append(isChinese ?
                    "https://www.vendor-cn.example/order?product_id=18180292_L" : "https://shop.vendor.example/order/checkout.php?PRODS=21988876&CART=1&CARD=2");
        } else if (year) {
            stringBuilder.append(isChinese ?
                    "https://www.vendor-cn.example/order?product_id=18180291_Y" : "https://shop.vendor.example/order/checkout.php?PRODS=21988875&CART=1&CARD=2");
        } else if (quarter) {
            stringBuilder.append(isChinese ?
                    "https://www.vendor-cn.example/order?product_id=18180290_Q" : "https://shop.vendor.example/order/checkout.php?PRODS=21988873&CART=1&CARD=2");
        }
        // Addresses for other locales get nothing appended; the marker and the identity token are
        // added only to the Chinese checkout.
        if (isChinese) {
            stringBuilder.append("&pelnemex");
            UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
            if (userInfo != null) {
                String token = userInfo.getIdentity_token();
                stringBuilder.append("&identity_token=");
                stringBuilder.append(token);
            }
        }
        String url = stringBuilder.toString();
        openUrl(url);
    }

    /**
     * Any exception from parsing or starting the intent, such as no app handling the VIEW action,
     * is printed and swallowed, so a failed open leaves the screen unchanged.
     */
    public void openUrl(String pUrl) {
        try {
            Uri uri = Uri.parse(pUrl);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshUserInfo() {
        UserInfo userInfo = LoginManager.getInstance().getCurrentUser();
        // A placeholder portrait and "---" are shown both when there is no user and when the user
        // has no profile object.
        if (userInfo != null && userInfo.getUserInfo() != null) {
            loadAvatar(binding.portraitImage, userInfo.getUserInfo().getAvatar());
            binding.userNameText.setText(userInfo.getUserInfo().getNickname());
        } else {
            binding.portraitImage.setImageResource(R.mipmap.user_portrait_df);
            binding.userNameText.setText("---");
        }
        // The license VipManager already holds is shown before the network request, so the screen
        // reflects the last known state while the fetch is pending.
        refreshLicenseInfo();
        fetchLicenseInfo();
    }

    private void refreshLicenseInfo() {
        if (VipManager.getInstance().getCurrentLicense() != null) {
            LicenseInfo licenseInfo = VipManager.getInstance().getCurrentLicense();
            showLicenseInfo(licenseInfo);
        } else {
            showNonMemberView();

        }
    }

    private void fetchLicenseInfo() {
        // This may be null when nobody is signed in; it is passed to LicenseRequest as it is.
        UserInfo user = LoginManager.getInstance().getCurrentUser();

        LicenseRequest.fetchLicenseInfo(user, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d(tag, "loadVipLicenseInfo onError");
            }

            @Override
            public void onResponse(String response, int id) {
                // Only a reply whose status is "1" changes anything; any other status, a failed
                // parse or a request error leaves the current display as it is.
                if (response == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    String data = jsonObject.optString("data");
                    if ("1".equals(status)) {
                        VipManager.getInstance().setLicenseFromJson(data);
                        // The view is redrawn from VipManager right after its license is replaced,
                        // so the screen shows what was just stored.
                        refreshLicenseInfo();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadAvatar(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, ImageLoaders.getInstance().getAvatarOptions(), null);
    }

    /**
     * A "lifetime" license hides the bottom layout. Any other type shows the expiry date, trimmed
     * and cut at the first space, so "<day> <time>" shows only "<day>". A date without a space is
     * shown whole, and a null date shows as an empty string.
     */
    private void showLicenseInfo(LicenseInfo info) {
        String type = info.getPassport_license_type();
        boolean isLifetime = "lifetime".equals(type);
        if (isLifetime) {
            binding.vipHintText.setText(R.string.member_life);
            binding.bottomLayout.setVisibility(View.GONE);
        } else {
            String expireDate = info.getExpire_date() == null ? "" : info.getExpire_date().trim();
            String targetDate = expireDate;
            int index = expireDate.indexOf(" ");
            if (index > 0) {
                targetDate = expireDate.substring(0, index);
            }
            binding.vipHintText.setText(getString(R.string.member_period, targetDate));
            binding.bottomLayout.setVisibility(View.VISIBLE);
        }
        // For every license type the purchase options are hidden and the VIP mark is shown.
        vipBuyLayout.setVisibility(View.GONE);
        binding.vipMarkImage.setVisibility(View.VISIBLE);
    }

    /**
     * This is the inverse of showLicenseInfo: the purchase options are shown, and the member-only
     * views are hidden.
     */
    private void showNonMemberView() {
        binding.vipHintText.setText(R.string.member_privilege);
        vipBuyLayout.setVisibility(View.VISIBLE);
        binding.bottomLayout.setVisibility(View.GONE);
        binding.vipMarkImage.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }
}
