/*
 * A plain serializable profile holder whose fields stay null until a setter fills them.
 */
package com.pelnemex.watermark.account.bean;

import java.io.Serializable;

/**
 * The profile inside a login response ("user"), filled by fastjson through the setters and kept
 * with UserInfo in the user cache.
 */
public class User implements Serializable {
    /**
     * Fixed, so users serialized into the cache still read back after compatible field changes;
     * changing it makes older cached users unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String email;
    private String telephone;
    private String nickname;
    private String avatar;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
