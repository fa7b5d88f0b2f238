/*
 * Keeps the signed-in user as a process-wide singleton backed by a cache file. The constructor
 * restores the saved list and takes its first entry as current, while setUser and logout rewrite
 * the file. Observers on this Observable are told of changes unless setUser is passed false.
 */
package com.pelnemex.watermark.account;

import android.content.Context;

import com.pelnemex.common.storage.CacheStorage;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.account.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 登录信息管理
 */
public class LoginManager extends Observable {
    private String TAG = "LoginManager";

    private Context context;

    /**
     * Field initializers run before the constructor body, so users exists when loadUsers fills it.
     */
    private LoginManager() {
        loadUsers();
    }

    public static LoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final LoginManager INSTANCE = new LoginManager();
    }

    private List<UserInfo> users = new ArrayList<>();
    private UserInfo currentUser = null;

    /**
     * A null or empty cached list leaves currentUser null, which isLoggedIn reports as logged out.
     */
    private void loadUsers() {
        context = GlobalApplication.getAppContext();
        List<UserInfo> list = CacheStorage.readList(context, cacheFileName);

        if (list != null && list.size() > 0) {
            users.addAll(list);
            currentUser = users.get(0);
        }
    }

    private final String cacheFileName = "UserInfo.cache";

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * Requires both a current user and a non-null getUserInfo() on it.
     */
    public boolean isLoggedIn() {
        return currentUser != null && currentUser.getUserInfo() != null;
    }

    /**
     * Keeps at most one user, replacing the list and saving it. notifyChange only controls notification,
     * so a null user with notifyChange true notifies without any change.
     */
    public void setUser(UserInfo user,boolean notifyChange) {
        if (user != null) {
            users.clear();
            users.add(user);
            currentUser = user;

            // The whole list, now just this user, is rewritten to the cache on every non-null set.
            saveUsers();
        }
        if(notifyChange){
            setChanged();
            notifyObservers();

        }

    }

    /**
     * Saves the empty list and notifies even if no user was logged in.
     */
    public void logout() {
        users.clear();
        currentUser = null;

        saveUsers();

        setChanged();
        notifyObservers();
    }

    private boolean saveUsers() {
        return CacheStorage.writeList(context, users, cacheFileName);
    }
}
