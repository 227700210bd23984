/*
 * Launches the game through the package's launcher intent under Robolectric and checks its state
 * after setup. The activity must be resumed, its ad banner container hidden, and a phone-state
 * permission request made with code 1000.
 */
package com.jaltalor.cointowncn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.unity3d.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /** The app's start: Android launches the activity that the launcher intent resolves to. */
    @Test
    public void launcherIntentStartsTheGameWithHiddenBannerAndAsksForPhoneState() {
        // Resolving the intent through the package manager tests the manifest's launcher entry,
        // which must name UnityPlayerActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jaltalor.cointowncn");
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        UnityPlayerActivity activity = controller.get();

        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(true, activity.isResumed());
        assertEquals(View.GONE, activity.findViewById(R.id.adBannerViewLayount).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // AdManagerTest answers a request with this same code first.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }
}
