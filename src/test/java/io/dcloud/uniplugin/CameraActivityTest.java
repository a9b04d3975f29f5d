/*
 * Checks that CameraActivity, once set up, starts the image capture intent for a result when an
 * app can resolve it and finishes when that app answers. Without such an app it starts nothing and
 * stays open. The test also checks the app_name string from the module's resources.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import uni.dcloud.io.uniplugin_SSEModule.R;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void startsTheCameraAppForResult() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The activity is expected to use request code 1 for the capture.
        assertEquals(1, started.requestCode);
        assertEquals("SSEModule", activity.getString(R.string.app_name));

        // Even a cancelled result with null data must finish the activity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsNothingWithoutACameraApp() {
        // No ResolveInfo is registered here, so the capture intent has no handler.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
