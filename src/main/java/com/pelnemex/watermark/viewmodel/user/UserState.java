/*
 * A plain holder for the nickname the user centre shows; setNickname only stores it, and nothing
 * here reads it back.
 */
package com.pelnemex.watermark.viewmodel.user;

/**
 * What the user centre shows of the user, held by UserViewModel and handed to the screen's binding.
 */
public class UserState {
    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
