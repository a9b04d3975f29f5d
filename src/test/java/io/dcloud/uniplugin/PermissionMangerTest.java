/*
 * Checks both paths of PermissionManger. A permission already held calls onPermissionGranted at
 * once without any request. Otherwise each request gets its own request code, and the answer for
 * that code reaches its callback exactly once. The answers list records callback calls in order.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionMangerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    private final PermissionManger.PermissionCallback callback = new PermissionManger.PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            answers.add("granted");
        }

        @Override
        public void onPermissionDenied() {
            answers.add("denied");
        }
    };

    @Test
    public void aHeldPermissionIsGrantedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PermissionManger.requestPermission(activity, Manifest.permission.CAMERA, callback);

        assertEquals(List.of("granted"), answers);
        // A held permission leads to no system request at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theUsersAnswerReachesTheCallback() {
        PermissionManger.requestPermission(activity, Manifest.permission.CAMERA, callback);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // A second request for the same permission is not merged with the first; it gets its own
        // request code.
        PermissionManger.requestPermission(activity, Manifest.permission.CAMERA, callback);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, first.requestedPermissions);
        // No callback runs until a result is handed back.
        assertEquals(List.of(), answers);

        PermissionManger.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        PermissionManger.onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The first code was already answered and its callback removed, so this call adds nothing;
        // answers holds just two entries.
        PermissionManger.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(List.of("granted", "denied"), answers);
    }
}
