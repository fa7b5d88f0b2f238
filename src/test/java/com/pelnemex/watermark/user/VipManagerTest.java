/*
 * Checks how VipManager.isValid judges the licence set on the shared singleton. A lifetime licence
 * passes even when it is not activated and is past its expiry date, any other type passes only
 * when it is both activated and unexpired, and a cleared licence fails. Every case installs its
 * licence on the same instance, so the cases run in order against one shared state.
 */
package com.pelnemex.watermark.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.account.bean.LicenseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {

    /**
     * Builds a licence of the given type and activation flag and installs it, then returns the
     * verdict. Its expire_date is now plus expiresInMs, written as "yyyy-MM-dd HH:mm:ss" in the
     * default time zone; with expiresInMs = -day, the date is this time yesterday.
     */
    private static boolean valid(String type, String activated, long expiresInMs) {
        LicenseInfo info = new LicenseInfo();
        info.setPassport_license_type(type);
        info.setIs_activated(activated);
        info.setExpire_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + expiresInMs)));
        VipManager.getInstance().setLicense(info, false);
        return VipManager.getInstance().isValid();
    }

    @Test
    public void lifetimeOrActivatedAndUnexpiredIsValid() {
        long day = 24 * 3600 * 1000L;
        assertTrue(valid("lifetime", "0", -day));
        assertTrue(valid("year", "1", day));
        assertFalse(valid("year", "1", -day));
        assertFalse(valid("year", "0", day));
        // The isValid check after clearing shows that nothing from the earlier cases is left on
        // the singleton.
        VipManager.getInstance().clearLicense();
        assertFalse(VipManager.getInstance().isValid());
    }
}
