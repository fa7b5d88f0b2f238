/*
 * Sets up process-wide state when the app starts. onCreate runs initApp, which publishes the
 * application context and instance through static getters, reads build metadata into AppConfig and
 * records the screen size. It then starts logging, crash reporting, image loading, account setup
 * and the Facebook SDK. Metadata must be read before services start, because initServices logs the
 * build date, passes the category on and checks the debug switch.
 */
package com.pelnemex.watermark;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnemex.account.AccountConfig;
import com.pelnemex.common.CommonManager;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.logger.FileLogAdapter;
import com.pelnemex.common.storage.StorageInfo;
import com.pelnemex.common.time.TimeUtil;
import com.pelnemex.watermark.crash.CrashReporter;
import com.pelnemex.watermark.ui.media.ImageLoaderHelper;
import com.pelnemex.watermark.ui.frame.SimpleImageLoader;
import com.pelnemex.watermark.util.AppConfig;
import com.pelnemex.watermark.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class GlobalApplication extends Application {

    private CrashReporter crashReporter;

    /**
     * Both are set by initApp; before that, both getters return null.
     */
    private static Context appContext;
    private static GlobalApplication instance;

    public static Context getAppContext() {
        return appContext;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    /**
     * Bound to the main looper, so runnables posted here, as in restartApp, run on the UI thread.
     * Its handleMessage adds no behaviour of its own.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    public void initApp() {
        Context context = getApplicationContext();
        // Stored before the later steps because readMetaData and the version helpers read the
        // context through getAppContext.
        appContext = getApplicationContext();
        instance = this;

        com.pelnemex.libwatermark.WaterMarkApp.getInstance().setContext(context);
        readMetaData();
        initScreenSize();

        // Failures during service setup are logged and swallowed here so that start-up continues.
        // initAfterPermission has no such guard and lets exceptions reach its caller.
        try {
            initServices();
        } catch (Exception e) {
            AppLogger.error(e, "GlobalApplication initModel ex");
        }
    }

    /**
     * Prepares storage info and directories, then repeats the full service setup, so services
     * already set up in onCreate are initialised a second time.
     */
    public void initAfterPermission() {
        StorageInfo.init();
        FileUtil.initDirs();
        initServices();
    }

    private void initServices() {
        CommonManager.getInstance()
                .init(this)
                .initStorage();

        //init logger
        String logPath = this.createLogFile();
        this.initLogger(logPath);
        AppLogger.info("logPath:" + logPath);
        AppLogger.info(getVersionName() + " code=" + getVersionCode() + AppConfig.buildDate);
        AppLogger.info(StorageInfo.getInfo(this));
        com.melvovan.ProductManager.getInstance().with(this).init("285", AppConfig.category, AppConfig.buildDate);

        // Crash reporting is set up only when the debug_switch metadata read in readMetaData is
        // false.
        if (!AppConfig.debugSwitch) {
            //init crash report
            this.crashReporter = CrashReporter.getInstance();
            String crashLogPath = FileUtil.rootDir + "/crash_log.txt";
            // Passes an age limit of 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, four days, for the
            // crash log path before the reporter is given that same path.
            FileUtil.deleteOlderThan(crashLogPath, 4 * 24 * 60 * 60 * 1000l);
            this.crashReporter.init(this.getApplicationContext(), crashLogPath);
        }

        //init image loader
        ImageLoaderHelper.getInstance().init(getAppContext());

        SimpleImageLoader.getInstance(3, SimpleImageLoader.Type.LIFO);

        //init account
        AccountConfig.getInstance().init(this).setAppName(getString(R.string.app_name)).setProductName("Android Watermark Manager").setButtonBackground(R.drawable.btn_blue_bg)
                .setEnabled(true).setCancelable(false).setVisible(false).apply();
        com.facebook.FacebookSdk.sdkInitialize(this);
    }

    private String createLogFile() {
        // Each date string from TimeUtil gets its own folder under FileUtil.rootDir, holding
        // running_log.txt. An existing file is reused. A failure to create the file is only
        // printed, and the path is still returned.
        String formatTime = TimeUtil.getDateString();
        String logFolder = FileUtil.rootDir + File.separator + formatTime;
        FileUtil.ensureDir(logFolder);

        String logPath = logFolder + File.separator + "running_log.txt";
        File logFile = new File(logPath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logPath;
    }

    private void initLogger(String logPath) {
        AppLogger.init("watermark").addAdapter(new FileLogAdapter(logPath, true, true));
    }

    /**
     * Copies build_date, category and debug_switch from the manifest meta-data into AppConfig. A
     * channel value already saved through ChannelUtil overrides the manifest category. When none
     * is saved, the manifest category is saved, so the first recorded value stays in force on
     * later starts. Any exception, such as missing meta-data, is printed and leaves the remaining
     * AppConfig fields unchanged.
     */
    private void readMetaData() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            AppConfig.buildDate = appInfo.metaData.getString("build_date");
            AppConfig.category = appInfo.metaData.getString("category");
            AppConfig.debugSwitch = appInfo.metaData.getBoolean("debug_switch");

            String oldCategory = com.melvovan.channel.util.ChannelUtil.getChannel(getAppContext());

            Log.e("initMetaData", AppConfig.buildDate + AppConfig.category + AppConfig.debugSwitch + oldCategory);
            if (TextUtils.isEmpty(oldCategory)) {
                com.melvovan.channel.util.ChannelUtil.saveChannel(getAppContext(), AppConfig.category);
            } else {
                AppConfig.category = oldCategory;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void initScreenSize() {
        //get screen size
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Before API 17 only getMetrics is available. From API 17, getRealMetrics reports the full
        // display size, including system bars that getMetrics can leave out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Both version helpers read the package info through getAppContext. They fall back to null or
     * 0 when that fails, including when called before initApp has set the context.
     */
    public static String getVersionName() {
        try {
            return GlobalApplication.getAppContext().getPackageManager().getPackageInfo(GlobalApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode() {
        try {
            return GlobalApplication.getAppContext().getPackageManager().getPackageInfo(GlobalApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Posts System.exit(0) to the main-thread handler to run 500 ms later, which ends the process.
     */
    public void restartApp(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }
}
