/*
 * Keeps the user centre's UserState in a MutableLiveData that the constructor fills at once, so an
 * observer's first read is never empty and the screen changes that same object.
 */
package com.pelnemex.watermark.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.pelnemex.watermark.viewmodel.user.UserState;

/**
 * The user centre's state. It starts with an empty UserState, so the screen can read and change it
 * at once.
 */
public class UserViewModel extends AndroidViewModel {
    private final MutableLiveData<UserState> userState = new MutableLiveData<>();

    public UserViewModel(Application application) {
        super(application);
        userState.setValue(new UserState());
    }

    /**
     * Hands out the mutable holder itself, so the screen can both observe it and set a new
     * UserState.
     */
    public MutableLiveData<UserState> getUserState() {
        return userState;
    }
}
