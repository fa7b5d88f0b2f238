/*
 * Holds a user's license details as a serializable bean and builds it from a JSON response.
 * parse2Bean binds the nested license_info object to the bean's fields, then copies uid from the
 * sibling user_info object. Ten of the twelve fields are strings, kept exactly as the response
 * gives them.
 */
package com.pelnemex.watermark.account.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class LicenseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Overwritten by parse2Bean with user_info's uid whenever user_info is present.
     */
    private int uid;
    private String passport_license_type;
    private String max_online_num;
    private String product_license_type;
    private String expire_date;
    /**
     * An int, unlike the string expire_date.
     */
    private int activated_date;
    private String is_activated;
    private String is_login;
    private String will_expire;
    private String remain_days;
    private String no_trial;
    private String login_times;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPassport_license_type() {
        return passport_license_type;
    }

    public void setPassport_license_type(String passport_license_type) {
        this.passport_license_type = passport_license_type;
    }

    public String getMax_online_num() {
        return max_online_num;
    }

    public void setMax_online_num(String max_online_num) {
        this.max_online_num = max_online_num;
    }

    public String getProduct_license_type() {
        return product_license_type;
    }

    public void setProduct_license_type(String product_license_type) {
        this.product_license_type = product_license_type;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public int getActivated_date() {
        return activated_date;
    }

    public void setActivated_date(int activated_date) {
        this.activated_date = activated_date;
    }

    public String getIs_activated() {
        return is_activated;
    }

    public void setIs_activated(String is_activated) {
        this.is_activated = is_activated;
    }

    public String getIs_login() {
        return is_login;
    }

    public void setIs_login(String is_login) {
        this.is_login = is_login;
    }

    public String getWill_expire() {
        return will_expire;
    }

    public void setWill_expire(String will_expire) {
        this.will_expire = will_expire;
    }

    public String getRemain_days() {
        return remain_days;
    }

    public void setRemain_days(String remain_days) {
        this.remain_days = remain_days;
    }

    public String getNo_trial() {
        return no_trial;
    }

    public void setNo_trial(String no_trial) {
        this.no_trial = no_trial;
    }

    public String getLogin_times() {
        return login_times;
    }

    public void setLogin_times(String login_times) {
        this.login_times = login_times;
    }

    /**
     * 解析json为javaBean
     */
    public static LicenseInfo parse2Bean(String result) {

        // Null or empty input gives null without parsing.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        LicenseInfo licenseInfo = null;

        try {
            // Expected shape: {"license_info":{...},"user_info":{"uid":7}}, which yields a bean
            // with uid 7.
            JSONObject jsonObject = JSON.parseObject(result);

            JSONObject userInfo = jsonObject.getJSONObject("user_info");
            // license_info is read back as JSON text and parsed a second time, this time into the
            // bean.
            String licenseInfoData = jsonObject.getString("license_info");
            // No license_info means a null result even when user_info is present.
            if (!TextUtils.isEmpty(licenseInfoData)) {
                licenseInfo = JSON.parseObject(licenseInfoData, LicenseInfo.class);
                if (userInfo != null) {
                    // getIntValue yields 0 when user_info has no uid, so uid becomes 0 in that
                    // case.
                    licenseInfo.setUid(userInfo.getIntValue("uid"));
                }
            }
        } catch (Exception e) {
            // Every exception is printed and swallowed; callers only ever see null.
            e.printStackTrace();
            // Resetting also discards a bean built before a later step failed, so the caller gets
            // null rather than a partly filled object.
            licenseInfo = null;
        }
        return licenseInfo;
    }
}
