/*
 * Holds a user's tokens and profile, built from a JSON response whose text is also kept in
 * original_data. parse2Bean maps the response's userInfo key onto the user field, addLicenseInfo
 * merges a license object into the stored text, and getShowName picks a display name from the
 * profile.
 */
package com.pelnemex.watermark.account.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private User user;
    private String api_token;
    private String as_api_token;
    private String identity_token;
    /**
     * Full response JSON with the profile under the userInfo key, as last rewritten by
     * addLicenseInfo.
     */
    private String original_data;

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }

    public String getAs_api_token() {
        return as_api_token;
    }

    public void setAs_api_token(String as_api_token) {
        this.as_api_token = as_api_token;
    }

    public String getIdentity_token() {
        return identity_token;
    }

    public void setIdentity_token(String identity_token) {
        this.identity_token = identity_token;
    }

    /**
     * Returns the same object as getUser.
     */
    public User getUserInfo() {
        return user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getOriginal_data() {
        return original_data;
    }

    public void setOriginal_data(String original_data) {
        this.original_data = original_data;
    }

    /**
     * 解析json为javaBean
     */
    public static UserInfo parse2Bean(String result) {

        if (TextUtils.isEmpty(result)) {
            return null;
        }
        UserInfo userInfo = null;
        try {
            // The bean field is user, so every userInfo key is renamed first; the replace is plain
            // text and hits any occurrence.
            String realData = result.replace("\"userInfo\":", "\"user\":");
            // The stored copy goes the opposite way, so original_data uses userInfo whichever key
            // arrived.
            String originalData = result.replace("\"user\":", "\"userInfo\":");
            userInfo = JSON.parseObject(realData, UserInfo.class);
            userInfo.setOriginal_data(originalData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    public void addLicenseInfo(String licenseInfo) {
        try {
            // Needs original_data to hold JSON object text; on any failure the stored text is left
            // as it was.
            JSONObject jsonObject = new JSONObject(original_data);
            // An existing license_info entry is replaced, not merged.
            jsonObject.putOpt("license_info", new JSONObject(licenseInfo));
            setOriginal_data(jsonObject.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getShowName() {
        if (user != null) {
            //优先级： email->telephone->nickname
            String email = user.getEmail();
            if (!TextUtils.isEmpty(email)) {
                return email;
            }
            String telephone = user.getTelephone();
            if (!TextUtils.isEmpty(telephone)) {
                return telephone;
            }
            String nickname = user.getNickname();
            if (!TextUtils.isEmpty(nickname)) {
                return nickname;
            }
        }
        // Empty, not null, when there is no user or all three fields are empty.
        return "";
    }

}
