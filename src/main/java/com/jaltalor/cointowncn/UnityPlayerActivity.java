package com.jaltalor.cointowncn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.jaltalor.cointowncn.ad.AdManager;
import com.unity3d.player.R;

/**
 * The app's launcher activity. The Unity game runs in it and calls AdManager; the banner
 * container of its layout holds the native ads.
 */
public class UnityPlayerActivity extends Activity {
    private static final String TAG = "UnityPlayerActivity";

    public static Context context;
    public static long userId;

    /* 游戏画面高度与屏幕真实高度 */
    public int unityScreenHeight;
    public int trueScreenHeight;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unity_player);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        trueScreenHeight = metrics.heightPixels;
        unityScreenHeight = getResources().getDisplayMetrics().heightPixels;

        context = this;
        AdManager.getInstance().initAd(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request gives empty results; it is asked again on the next launch.
        if (grantResults.length > 0) {
            AdManager.getInstance().onRequestPermissionsResult(requestCode, grantResults[0]);
        }
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getVersionName " + e.getMessage());
            return "";
        }
    }

    /**
     * 渠道号, the UMENG_CHANNEL meta-data of the manifest.
     */
    public String getCID() {
        return AdManager.getInstance().getChannel(this);
    }

    public void post(Runnable runnable, int delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Records an event of a module; no analytics service is named, so it goes to the log.
     */
    public void reportEvent(String module, String attr, String params) {
        LogUtil.i(TAG, "reportEvent module=" + module + " attr=" + attr + " params=" + params);
    }
}
