/*
 * Drives CameraComponent through Robolectric's camera2 shadows plus those of CameraStandIn. setUp
 * registers a back camera "0" and a front camera "1" and lays the component out at 300 by 300.
 * Tests then create the preview surface by hand, grant or withhold CAMERA, and idle the main
 * looper so camera opening and session creation run. The current session is read by reflection and
 * unwrapped to CameraStandIn.Session to count repeating requests and closes. Events fired through
 * the instance collect in events, and JS call results collect in results.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uniplugin.standin.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native graphics makes Bitmap, Canvas and JPEG coding work on real pixels, which the quadrant
 * tests need. The listed shadows take over the camera device, capture session and image classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraStandIn.Device.class, CameraStandIn.Session.class, CameraStandIn.SurfaceImage.class,
        ShadowImageReader.class})
public class CameraComponentTest {
    // JUnit builds a new instance per test, so each test starts with its own activity, event list
    // and results.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final RecordingCallback results = new RecordingCallback();
    private CameraComponent component;

    @Before
    public void setUp() {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                // Each event becomes a one-entry map from type to params, so capture can compare
                // the list with List.of(Map.of("onCapturePhoto", ...)).
                events.add(Map.of(type, params));
            }
        };
        component = new CameraComponent(instance, new AbsVContainer(), new AbsComponentData());
        // A 300 by 300 frame is square, which is why previewStartsOnTheFrontCamera expects the
        // square 1080x1080 size.
        activity.setContentView(component.initComponentHostView(activity), new ViewGroup.LayoutParams(300, 300));
        // A zero duration runs the work already due, such as layout, without moving the clock.
        idle(Duration.ZERO);
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // Each camera offers one 16:9 size and one square size, so the tests can see which one the
        // component picks for the frame's shape.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1080, 1080)).build());
        return characteristics;
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** What the host does once the SurfaceView's surface exists. */
    private void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) component.frameLayout.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle(Duration.ZERO);
    }

    // Granting first means PermissionManger finds the permission held and answers at once when the
    // surface appears. The 500 ms then let the preview request go out.
    private void startCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        createSurface();
        idle(Duration.ofMillis(500));
    }

    private CameraStandIn.Session session() {
        // Reads the private field by reflection; it is null when no session exists, for example
        // after endPreview.
        Object session = ReflectionHelpers.getField(component, "cameraCaptureSession");
        return session == null ? null : Shadow.extract(session);
    }

    @Test
    public void previewStartsOnTheFrontCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        createSurface();

        // The front camera is chosen even though the back camera "0" was registered first.
        assertEquals("1", component.cameraId);
        assertEquals(1080, component.screenWidth);
        assertEquals(1080, component.screenHeight);
        CameraStandIn.Session session = session();
        // Right after surfaceCreated the session exists but has not yet received its preview
        // request; it arrives within the next 500 ms.
        assertNull(session.repeatingRequest);
        idle(Duration.ofMillis(500));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) session.repeatingRequest.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void aWideFrameKeepsASizeTheCameraOffers() {
        // A 100 pixel height makes the frame 300 by 100, which is wide, so the 16:9 size 1920x1080
        // is expected.
        component.frameLayout.getLayoutParams().height = 100;
        component.frameLayout.requestLayout();
        idle(Duration.ZERO);
        startCamera();

        assertEquals(1920, component.screenWidth);
        assertEquals(1080, component.screenHeight);
    }

    @Test
    public void previewWaitsForThePermission() {
        // CAMERA is not granted, so surfaceCreated leads to a request and cameraId stays null
        // until it is answered.
        createSurface();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(component.cameraId);
        // Without the camera, a capture fails and a pause has no preview to restart.
        component.capturePhoto(results);
        component.onActivityPause();
        idle(Duration.ofMillis(500));
        assertEquals(false, results.get(0).get("success"));
        assertEquals("Camera is not open", results.get(0).get("error"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answered as the host activity would. After 500 ms exactly one preview request has gone
        // out, so the earlier pause queued nothing.
        PermissionManger.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(Duration.ofMillis(500));
        assertEquals("1", component.cameraId);
        assertEquals(1, session().repeatingRequests);
    }

    // Builds an 80x40 JPEG of four 40x20 blocks: i % 2 picks the column and i / 2 the row. That
    // gives red top-left, green top-right, blue bottom-left and yellow bottom-right. The
    // orientation is then written as EXIF into a temp file and the bytes are read back.
    private static byte[] quadrants(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(i % 2 * 40, i / 2 * 20, i % 2 * 40 + 40, i / 2 * 20 + 20, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        File file = File.createTempFile("picture", ".jpg");
        Files.write(file.toPath(), jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** Captures a picture of red, green, blue and yellow quadrants; returns the decoded photo. */
    private Bitmap capture(int orientation) throws Exception {
        // Every capture delivers this picture.
        CameraStandIn.picture = quadrants(orientation);
        startCamera();
        CameraStandIn.Session preview = session();
        component.capturePhoto(results);
        idle(Duration.ZERO);

        // Exactly one result is expected, the same object that went out as the onCapturePhoto
        // event's detail.
        assertEquals(1, results.size());
        JSONObject result = results.get(0);
        assertEquals(true, result.get("success"));
        assertEquals("", result.get("error"));
        assertEquals(List.of(Map.of("onCapturePhoto", Map.of("detail", result))), events);
        // After a capture, session() no longer returns the preview session, and the new one gets
        // its single preview request within 500 ms.
        assertNotSame(preview, session());
        idle(Duration.ofMillis(500));
        assertEquals(1, session().repeatingRequests);
        byte[] jpeg = Base64.decode(result.getString("base64String"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertQuadrants(Bitmap photo, int... colours) {
        // A turn of 90 or 270 degrees makes the 80x40 picture 40 wide and 80 high.
        assertEquals(40, photo.getWidth());
        assertEquals(80, photo.getHeight());
        for (int i = 0; i < 4; i++) {
            // Samples each block's centre in the 40x80 photo: x is 10 or 30 and y is 20 or 60. A
            // tolerance of 40 per channel absorbs JPEG error.
            int pixel = photo.getPixel(10 + i % 2 * 20, 20 + i / 2 * 40);
            assertTrue("quadrant " + i + ": " + Integer.toHexString(pixel),
                    Math.abs(Color.red(pixel) - Color.red(colours[i])) < 40
                            && Math.abs(Color.green(pixel) - Color.green(colours[i])) < 40
                            && Math.abs(Color.blue(pixel) - Color.blue(colours[i])) < 40);
        }
    }

    @Test
    public void capturePhotoRotatesAndMirrorsThePicture() throws Exception {
        // No EXIF rotation turns it by 270, then it is mirrored.
        assertQuadrants(capture(ExifInterface.ORIENTATION_UNDEFINED), Color.YELLOW, Color.GREEN, Color.BLUE, Color.RED);
    }

    @Test
    public void capturePhotoFollowsExifRotate90() throws Exception {
        // EXIF 90 turns the picture 90 degrees clockwise before the mirror. For example, blue at
        // bottom-left moves to top-left, and the mirror then moves it to top-right.
        assertQuadrants(capture(ExifInterface.ORIENTATION_ROTATE_90), Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW);
    }

    @Test
    public void previewSessionFollowsTheCallsAndTheActivity() {
        startCamera();
        CameraStandIn.Session first = session();
        component.onActivityPause();
        idle(Duration.ofMillis(500));
        component.onActivityResume();
        idle(Duration.ofMillis(500));
        // The preview request is issued once on start and once more on each of pause and resume,
        // all on the same session.
        assertEquals(3, first.repeatingRequests);

        // The second endPreview does not close again, and the resume that follows does not restart
        // a stopped preview.
        component.endPreview();
        component.endPreview();
        component.onActivityResume();
        idle(Duration.ofMillis(500));
        assertEquals(1, first.closes);
        assertEquals(3, first.repeatingRequests);
        assertNull(session());

        // startPreview opens a new session rather than reusing the closed one.
        component.startPreview();
        idle(Duration.ofMillis(500));
        CameraStandIn.Session second = session();
        assertNotSame(first, second);
        assertEquals(1, second.repeatingRequests);

        // The device is read before destroy so the test can check afterwards that it was closed.
        CameraDevice device = ReflectionHelpers.getField(component, "cameraDevice");
        component.onActivityDestroy();
        component.destroy();
        assertEquals(1, second.closes);
        assertNull(session());
        // The camera is closed for other users.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }
}
