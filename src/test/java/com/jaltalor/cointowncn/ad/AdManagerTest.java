/*
 * Drives AdManager end to end from a launched UnityPlayerActivity, using stub ad SDKs and a stub
 * UnityPlayer that logs each message. Assertions read the Robolectric log: the "UnityPlayer" tag
 * shows what reached the game and the "UnityPlayerActivity" tag what was reported. The SDK stubs'
 * static fields show what a request carried. AdManager is a singleton whose static instance is
 * cleared before each test. The tests cover permission answers and their storage, the CPC reward,
 * banner, splash and interstitial paths, the LOT reward, small cash-out and request extras.
 */
package com.jaltalor.cointowncn.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.iclicash.advlib.core.AdRequestParam;
import com.iclicash.advlib.core.ICliFactory;
import com.jaltalor.cointowncn.SharedPreferencesUtil;
import com.jaltalor.cointowncn.UnityPlayerActivity;
import com.lechuan.midunovel.sky.SkyPermissionSettings;
import com.unity3d.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job from the launched activity; the game's calls are made as its C# would make them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdManagerTest {

    /**
     * Clears the singleton through reflection so the manager used below is not one left by an
     * earlier test.
     */
    @Before
    public void newProcess() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Uses the same launcher intent Android uses, so the activity starts as it does on a device.
     */
    private static UnityPlayerActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jaltalor.cointowncn");
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /** What reached the game: "method|message". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Cuts the game-object prefix by length without checking it, so every message here is
            // expected to target "Main Camera".
            messages.add(item.msg.substring("Main Camera|".length()));
        }
        return messages;
    }

    private static boolean reported(String attr, String params) {
        // Only an exact match counts, so the order of params matters.
        String expected = "reportEvent module=AdModule attr=" + attr + " params=" + params;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayerActivity")) {
            if (item.msg.equals(expected)) return true;
        }
        return false;
    }

    private static void idle() {
        // Runs main-looper tasks due within 10 ms, which includes work AdManager posts to the UI
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The user's answer, delivered as Android delivers it. */
    private static ShadowActivity.PermissionsRequest answer(UnityPlayerActivity activity, int result) {
        // Every permission in the request gets the same result. The extras and the
        // "@android:requestPermissions:" target are what Activity needs to route the result to
        // onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return request;
    }

    @Test
    public void permissionAnswersAreStoredAndAppliedOnTheNextLaunch() {
        UnityPlayerActivity activity = launch();
        // Denying the first request (code 1000) leads straight to the next request, code 1001, for
        // location.
        assertEquals(1000, answer(activity, PackageManager.PERMISSION_DENIED).requestCode);
        ShadowActivity.PermissionsRequest request = answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // After location is granted, a dialog asks about reading the app list.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请求广告需要读取应用列表，是否允许?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SharedPreferencesUtil.getBoolean(activity, "key_app_list", false));
        // The game asks again through AdManager. This time the negative button overwrites the
        // earlier positive answer, so key_app_list ends up false.
        AdManager.getInstance().onRequestPermissionsResult(1001, PackageManager.PERMISSION_GRANTED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // Each default is the opposite of the expected value, so a key that was never stored fails
        // the check.
        assertFalse(SharedPreferencesUtil.getBoolean(activity, "key_phone_state", true));
        assertTrue(SharedPreferencesUtil.getBoolean(activity, "key_location", false));
        assertFalse(SharedPreferencesUtil.getBoolean(activity, "key_app_list", true));
        // The SDK flags are preset opposite to the stored answers, so the second launch must apply
        // what was stored.
        SkyPermissionSettings.readDeviceID = SkyPermissionSettings.appList = true;
        SkyPermissionSettings.location = false;
        launch();
        assertFalse(SkyPermissionSettings.readDeviceID);
        assertTrue(SkyPermissionSettings.location);
        assertFalse(SkyPermissionSettings.appList);
    }

    @Test
    public void cpcRewardVideoRewardsOnlyAVideoWatchedToTheEnd() {
        launch();
        // The stub plays the video through at once, which yields load success, callback state 1
        // and a close report naming the platform.
        AdManager.getInstance().showCPCAd("coin", "slot-coin", 4, 0, 0, 0, 0);
        assertTrue(sent().contains("OnAdLoadSuccessCallback|coin"));
        assertTrue(sent().contains("OnAdCallback|coin,1,4"));
        assertTrue(reported("ad_close", "id=coin&adid=slot-coin&ad_type=4&attr=ad_close&type=ad&platform=iclicash"));

        // Replays a show then a close without completion on the listener the stub recorded. The
        // game must then get state 2 rather than 1.
        AdRequestParam.ADRewardVideoListener video = ICliFactory.lastRequest.adRewardVideoListener;
        video.onAdShow(new Bundle());
        video.onAdClose(new Bundle());
        assertEquals("OnAdCallback|coin,2,4", sent().get(sent().size() - 1));
    }

    @Test
    public void cpcLoadFailureTellsTheGame() {
        launch();
        // An empty slot makes the stub fail: state 0 is the first message, and the report has an
        // empty platform because no ad loaded to name one.
        AdManager.getInstance().showCPCAd("coin", "", 4, 0, 0, 0, 0);
        assertEquals("OnAdCallback|coin,0,4", sent().get(0));
        assertTrue(reported("ad_load_fail", "id=coin&adid=&ad_type=4&attr=ad_load_fail&type=ad&platform="));
    }

    @Test
    public void cpcNativeBannerIsPlacedShownAndHidden() {
        UnityPlayerActivity activity = launch();
        // Both heights are set before the call because the vertical placement uses them.
        activity.unityScreenHeight = 1920;
        activity.trueScreenHeight = 2160;
        ViewGroup banner = activity.findViewById(R.id.adBannerViewLayount);
        AdManager.getInstance().showCPCAd("banner", "slot-banner", 1, 100, 300, 600, 200);
        idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(900, params.width); // 1080 px screen: 1.5 per design unit
        assertEquals(150, params.leftMargin);
        // The top margin comes from the two screen heights set above, not from the 1.5 factor
        // alone.
        assertEquals(266, params.topMargin);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertTrue(sent().contains("OnShowNativeAd|banner"));

        // A second call with zero geometry must keep the same LayoutParams object, so the banner
        // is reused rather than laid out again.
        AdManager.getInstance().showCPCAd("banner", "slot-banner", 1, 0, 0, 0, 0);
        idle();
        assertSame(params, banner.getLayoutParams());

        // Hiding must both hide the container and remove the ad view from it.
        AdManager.getInstance().hideBanner();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void cpcSplashAndInterstitialShowInTheirOwnActivities() {
        UnityPlayerActivity activity = launch();
        // Type 6 opens SplashAdActivity. Building that activity from the recorded intent lets the
        // stub add its single ad view, which the next lines count.
        AdManager.getInstance().showCPCAd("splash", "slot-splash", 6, 0, 0, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), started.getComponent().getClassName());
        ViewGroup content = Robolectric.buildActivity(SplashAdActivity.class, started).setup().get().findViewById(android.R.id.content);
        assertEquals(1, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertTrue(reported("ad_show", "id=splash&adid=slot-splash&ad_type=6&attr=ad_show&type=ad&platform=iclicash"));

        // Type 2 opens IntAdActivity in the same way.
        AdManager.getInstance().showCPCAd("interstitial", "slot-int", 2, 0, 0, 0, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntAdActivity.class.getName(), started.getComponent().getClassName());
        content = Robolectric.buildActivity(IntAdActivity.class, started).setup().get().findViewById(android.R.id.content);
        assertEquals(1, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }

    @Test
    public void lotRewardVideoRewardsAndReportsItsPlatform() {
        launch();
        AdManager.getInstance().showLOTAd("gold", "slot-gold", 4);
        assertTrue(sent().contains("OnAdLoadSuccessCallback|gold"));
        assertTrue(sent().contains("OnAdCallback|gold,1,4"));
        // The platform in the report matches the convertorName that each stub puts in its ad
        // bundle, here "lotks".
        assertTrue(reported("ad_close", "id=gold&adid=slot-gold&ad_type=4&attr=ad_close&type=ad&platform=lotks"));

        // An empty slot fails in the LOT stub as well and gives state 0.
        AdManager.getInstance().showLOTAd("gold", "", 4);
        assertEquals("OnAdCallback|gold,0,4", sent().get(sent().size() - 1));
    }

    @Test
    public void smallCashOutOpensTheTaskPageAndPassesItsResultOnce() {
        UnityPlayerActivity activity = launch();
        AdManager.getInstance().showSmallCashOut("abc");
        // Called twice, yet only one message may reach the game once the result arrives.
        AdManager.getInstance().showSmallCashOut("abc");
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("YWJj%0A"));

        Intent result = new Intent("com.iclicash.advlib.special_task").putExtra("coin", 100);
        // LocalBroadcastManager delivers on the main looper, so idle() is needed before checking.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
        idle();
        assertEquals(1, sent().size());
        // The message carries the result extras in the Bundle's string form.
        assertTrue(sent().get(0).startsWith("OnSmallCashOutComplete|Bundle"));
    }

    @Test
    public void requestsCarryTheChannelReadOnceAndTheUserId() {
        // The static user id is set before launch and must reach the request as the string "42".
        UnityPlayerActivity.userId = 42;
        launch();
        AdManager.getInstance().showCPCAd("coin", "slot-coin", 4, 0, 0, 0, 0);
        Bundle extras = ICliFactory.lastRequest.extraBundle;
        assertEquals("official", extras.getString("qk_dtu_id"));
        assertEquals("42", extras.getString("memberid"));
        // A single "Channel" log line across launch and request shows the channel is read only
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("Channel").size());
    }
}
