/*
 * Boots the app inside Robolectric the way a device launcher would, follows it to the screen it
 * settles on, and prints that screen's visible texts. launch resolves the launcher activity from
 * the package manager and starts it through startActivity. It keeps starting whatever activity the
 * current one opened until none is pending. startActivity also runs the main looper for two
 * seconds of its clock, so delayed posts fire. visibleTexts walks the view tree depth-first and is
 * shared with AppStartTest. The start test sets the server system properties before launching, so
 * the app's start-up already sees them.
 */
package com.pelnemex.watermark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnemex.stub.ExtractServer;
import com.pelnemex.stub.FeedbackServer;
import com.pelnemex.stub.LicenseServer;
import com.pelnemex.stub.PassportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the app under Robolectric as a device's launcher would (the
 * real Application, the manifest's launcher activity, storage granted), lets it reach Home and
 * prints the screen that shows with its visible texts. Robolectric plays the device, the stand-ins
 * in stubs/ play the servers; the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the launcher activity and follows the screens it opens by itself; returns the last. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted before any activity exists, as on a device where the user already
        // allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first matching activity; it throws if the package declares no launcher
        // activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = startActivity(launcher);
        Intent next;
        // getNextStartedActivity consumes each started intent once, so the loop ends when the
        // newest activity has opened nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = startActivity(next);
        }
        return activity;
    }

    private static Activity startActivity(Intent intent) {
        try {
            // Only explicit intents are followed, since the class comes from the component name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling two seconds of looper time lets delayed work run before the next started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty text views are skipped; TextView subclasses such as buttons count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        // The servers the app talks to, as local stand-ins on this machine.
        System.setProperty("pelnemex.passport.url", new PassportServer().start());
        System.setProperty("pelnemex.license.url", new LicenseServer().start());
        System.setProperty("pelnemex.extract.url", new ExtractServer().start());
        // The feedback server gets a fresh temporary folder on each run.
        System.setProperty("pelnemex.feedback.url", new FeedbackServer().start(Files.createTempDirectory("feedback").toFile()));
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
