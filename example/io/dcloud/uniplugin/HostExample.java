/*
 * Drives the plugin's SSE module, camera component and camera activity inside Robolectric and
 * prints what each reports instead of asserting it. Each method builds its own scene. sse reads
 * the request from system properties and idles the main looper until the stream ends or a timeout
 * passes. camera registers a front camera, grants the permission the component asks for and takes
 * one photo whose bytes come from the file named by the picture property. cameraActivity registers
 * an app for the capture intent and feeds back RESULT_OK. The done flag links the callbacks made
 * by printer to the wait loop in sse.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uniplugin.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/**
 * Plays the uni-app host under Robolectric, one part a method; the README gives the command for
 * each. Not a test: the README's test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Set by every callback that printer builds and read only by the loop in sse. JUnit makes a
     * fresh instance for each method, so it starts false in each run.
     */
    private boolean done;

    /** A JS callback that prints each result it gets as JSON, one a line. */
    private UniJSCallback printer(String label) {
        // The label prefixes each printed line: sse passes "" and camera passes "callback: ".
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Single results go through the same path as repeated ones, so both print and
                // update done in the same way.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // WriteMapNullValue keeps keys whose value is null in the printed JSON, such as
                // the "error": null that stream events carry, instead of dropping them.
                System.out.println(label + JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
                // Assumes every result is a JSONObject; any other type throws ClassCastException
                // here.
                JSONObject result = (JSONObject) data;
                // Each result overwrites done. For example, {"error":null,"complete":false} leaves
                // it false, while {"complete":true} or any non-null error ends the wait in sse.
                done = result.get("error") != null || Boolean.TRUE.equals(result.get("complete"));
            }
        };
    }

    @Test
    public void sse() throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("url", System.getProperty("url"));
        options.put("method", System.getProperty("method"));
        // The headers property is parsed as JSON object text, while body is passed on as the raw
        // property string.
        options.put("headers", JSON.parseObject(System.getProperty("headers")));
        options.put("body", System.getProperty("body"));
        SSEModule module = new SSEModule();
        module.startEventStream(options, printer(""));
        // The timeout property is in milliseconds; Long.getLong falls back to 30000 when it is
        // unset or not a number.
        long deadline = System.currentTimeMillis() + Long.getLong("timeout", 30000);
        // Robolectric's main looper runs posted work only when idled, so each 20 ms pass idles it.
        // Results posted there reach printer and may set done.
        while (!done && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs whether the stream completed or the deadline passed.
        module.stopEventStream();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {CameraStandIn.Device.class, CameraStandIn.Session.class, CameraStandIn.SurfaceImage.class,
            ShadowImageReader.class})
    public void camera() throws Exception {
        // Every capture delivers these bytes, so the file should hold a JPEG.
        CameraStandIn.picture = Files.readAllBytes(Paths.get(System.getProperty("picture")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only a front camera with id "1" is registered, with no stream configuration map, unlike
        // CameraComponentTest's cameras.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", front);
        // Prints events such as onCapturePhoto instead of dispatching them.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                System.out.println("event " + type + ": " + JSON.toJSONString(params));
            }
        };
        CameraComponent component = new CameraComponent(instance, new AbsVContainer(), new AbsComponentData());
        activity.setContentView(component.initComponentHostView(activity));

        // Robolectric's holder never creates a surface itself, so each registered callback is told
        // surfaceCreated by hand. That is what makes the component ask for the camera permission.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) component.frameLayout.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The request that surfaceCreated triggered is granted on the application, then answered
        // through PermissionManger as a host activity would. There is one GRANTED entry for the
        // single requested permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        PermissionManger.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // 500 ms of looper time lets the camera open and the preview start before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        component.capturePhoto(printer("callback: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Ends the preview before destroy, in the order a page would.
        component.endPreview();
        component.destroy();
    }

    @Test
    public void cameraActivity() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.CaptureActivity";
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a ResolveInfo for ACTION_IMAGE_CAPTURE, the capture intent resolves to nothing
        // and CameraActivity starts no activity, as CameraActivityTest shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, cameraApp);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started: " + started.intent + " requestCode: " + started.requestCode);
        // Delivers RESULT_OK with an empty Intent as the camera app's answer to the request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        System.out.println("returned RESULT_OK");
    }
}
