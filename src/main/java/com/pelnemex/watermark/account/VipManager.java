/*
 * Holds the current license as a singleton mirrored to its own cache file. The constructor
 * restores the first cached entry, and setLicense and clearLicense rewrite the file. clearLicense
 * always notifies observers, while setLicense notifies only when its flag is true. isActivated and
 * isValid answer from the stored license alone, without any request.
 */
package com.pelnemex.watermark.account;

import android.content.Context;

import com.pelnemex.common.date.DateUtil;
import com.pelnemex.common.storage.CacheStorage;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.account.bean.LicenseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class VipManager extends Observable {
    private String TAG = "VipManager";


    /**
     * Runs after the field initializers, so licenses exists when loadLicenses adds to it.
     */
    private VipManager() {
        loadLicenses();
    }

    public static VipManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final VipManager INSTANCE = new VipManager();
    }

    private Context context;
    private List<LicenseInfo> licenses = new ArrayList<>();
    private LicenseInfo currentLicense = null;

    private void loadLicenses() {
        context = GlobalApplication.getAppContext();
        List<LicenseInfo> list = CacheStorage.readList(context, cacheFileName);

        if (list != null && list.size() > 0) {
            licenses.addAll(list);
            currentLicense = licenses.get(0);
        }
    }

    private final String cacheFileName = "LicenseInfo.cache";

    public LicenseInfo getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Checks only the activation flag "1"; expiry is not considered here.
     */
    public boolean isActivated() {
        return currentLicense != null && "1".equals(currentLicense.getIs_activated());
    }

    /**
     * A "lifetime" license is valid even when not activated. Otherwise it must be activated and
     * the current time strictly before the expire date parsed with the pattern below, so at the
     * exact expiry millisecond it is already invalid. Every other case, including no license,
     * returns false.
     */
    public boolean isValid() {
        if (currentLicense != null) {
            if ("lifetime".equals(currentLicense.getPassport_license_type())) {
                return true;
            }
            if ("1".equals(currentLicense.getIs_activated())) {
                long expired_time = DateUtil.parseToMillis(currentLicense.getExpire_date(), "yyyy-MM-dd HH:mm:ss");
                long current_time = System.currentTimeMillis();
                if (current_time < expired_time) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Notifies even when parsing yields null; then observers are told although the stored license
     * is unchanged.
     */
    public void setLicenseFromJson(String json) {
        setLicense(LicenseInfo.parse2Bean(json),true);
    }

    /**
     * flag only decides notification; a non-null license replaces the list and is saved either
     * way.
     */
    public void setLicense(LicenseInfo licenseInfo,boolean flag) {
        if (licenseInfo != null) {
            licenses.clear();
            licenses.add(licenseInfo);
            currentLicense = licenseInfo;
            saveLicenses();
        }

        if(flag){
            setChanged();
            notifyObservers();
        }

    }

    /**
     * Saves an empty list and notifies even when no license was set.
     */
    public void clearLicense() {
        licenses.clear();
        currentLicense = null;
        saveLicenses();

        setChanged();
        notifyObservers();
    }

    private boolean saveLicenses() {
        return CacheStorage.writeList(context, licenses, cacheFileName);
    }
}
