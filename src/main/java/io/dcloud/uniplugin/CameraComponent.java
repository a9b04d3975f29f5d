/*
 * Shows a live front-camera preview inside a uni-app component and lets script code take a photo
 * that comes back as a Base64 JPEG. Once the component's SurfaceView has a surface, initCamera
 * asks for camera permission, picks the front lens, fixes the surface size and opens the camera;
 * onOpened then calls startPreview, which configures a session on the SurfaceView plus an
 * offscreen texture and sends the repeating request 500 ms later. capturePhoto puts a one-shot
 * JPEG session in place of the preview session; the reader's listener rotates, mirrors and
 * re-encodes the image and hands the Base64 text through mPhotoCapturedListener to onCapturePhoto.
 * onCapturePhoto answers the script callback, fires the onCapturePhoto event and rebuilds the
 * preview. cameraDevice and cameraCaptureSession are shared by all these steps, and a null in
 * either makes the later steps return early.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host view is a FrameLayout holding one SurfaceView; all camera state lives in the fields
 * below.
 */
public class CameraComponent extends UniComponent<FrameLayout> {


    private static final String TAG = "CameraComponent";

    public FrameLayout frameLayout;
    public CameraCharacteristics cameraCharacteristics;
    public CaptureRequest.Builder mPreviewCaptureRequestBuilder;
    public String cameraId;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Handler mainThreadHandler;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private CameraCaptureSession cameraCaptureSession;
    private Handler backgroundImgHandler;
    /**
     * Offscreen preview target, created on the first startPreview and reused by every later one.
     */
    public SurfaceTexture surfaceTexture;
    public ImageReader imageReader;
    /**
     * Stream size used both for the SurfaceView buffer and for the JPEG reader; it stays 1080x1920
     * until setSurfaceViewSize runs.
     */
    public int screenWidth = 1080;
    public int screenHeight = 1920;
    /**
     * Replaced by each capturePhoto once its capture is sent; the image listener reports only
     * through it.
     */
    private OnPhotoCapturedListener mPhotoCapturedListener;

    public CameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData bean) {
        super(instance, parent, bean);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // backgroundHandler receives the repeating-preview capture callbacks; both loopers are
        // quit in destroy.
        HandlerThread handlerThread = new HandlerThread("CameraBackground");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        HandlerThread imageHandlerThread = new HandlerThread("ImageCameraBackground");
        imageHandlerThread.start();
        backgroundImgHandler = new Handler(imageHandlerThread.getLooper());
        frameLayout = new FrameLayout(context);

        surfaceView = new SurfaceView(context);
        // Clips the preview to a rounded outline before the view is shown.
        setSurfaceViewCorner();
        frameLayout.addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();
        // Provisional sizing; setSurfaceViewSize later overrides it with setFixedSize once a
        // camera size is chosen.
        surfaceHolder.setSizeFromLayout();

        Log.e(TAG, "initComponentHostView: 22");
        // Camera setup waits for surfaceCreated because the preview request targets
        // surfaceHolder.getSurface(), which is only valid from then on.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                Log.e(TAG, "initComponentHostView: 33");
                try {
                    initCamera();
                } catch (CameraAccessException e) {
                    // A camera access failure here is rethrown unchecked on the thread that
                    // delivers the surface callback.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

            }
        });

        return frameLayout;
    }

    /**
     * The method takes no argument, so the corner radius is always 360 px whatever value the prop
     * carries.
     */
    @UniComponentProp(name = "radius")
    private void setSurfaceViewCorner(){
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect globalVisibleRect = new Rect();
                view.getGlobalVisibleRect(globalVisibleRect);
                // The rect is the view's visible width and height, placed at 0,0 in the view's own
                // coordinates; with a 360 px radius, a square view of 720 px a side or smaller is
                // clipped to a full circle.
                outline.setRoundRect(new Rect(0, 0, globalVisibleRect.right - globalVisibleRect.left, globalVisibleRect.bottom - globalVisibleRect.top), 360);
            }
        });
        surfaceView.setClipToOutline(true);
    }

    /**
     * 设置表面视图的尺寸
     */
    private void setSurfaceViewSize(){
        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
        // Without a stream configuration map the surface keeps its layout-derived size and the
        // defaults stay in screenWidth and screenHeight.
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
            // Target aspect ratio of the component; if both sides were still 0 the ratio would be
            // NaN, every comparison below fails and the first listed size wins.
            float needRatio = (float) frameLayout.getWidth() / frameLayout.getHeight();
            Log.e(TAG, "setSurfaceViewSize: needRatio："+needRatio );
            Size bestSize = null;
            float bestRatio = 0;

            for (Size size : outputSizes) {
                int width = size.getWidth();
                int height = size.getHeight();
                float currentRatio = (float) width / height;
                Log.e(TAG, "setSurfaceViewSize: width:"+width+"-height:"+height+"-currentRatio："+currentRatio);
                // The first size is always taken, and strict < keeps the earlier size on a tie.
                // Example: with needRatio 0.75, 1920x1080 gives |0.75-1.78|=1.03 and 1440x1080
                // gives |0.75-1.33|=0.58, so 1440x1080 wins.
                if (bestSize == null || Math.abs(needRatio - currentRatio) < Math.abs(needRatio - bestRatio)) {
                    bestSize = size;
                    bestRatio = currentRatio;
                }
            }
            if (bestSize != null) {
                screenWidth = bestSize.getWidth();
                screenHeight = bestSize.getHeight();
                Log.e(TAG, "setSurfaceViewSize: bestRatio："+bestRatio );
                // Only an exact 1:1 ratio keeps the chosen size. Any other ratio, such as 1.33
                // above, falls back to 1080x1920 where the camera offers that size.
                if (bestRatio != 1 && Arrays.asList(outputSizes).contains(new Size(1080, 1920))){
                    // 长宽不相等时使用默认尺寸
                    screenWidth = 1080;
                    screenHeight = 1920;
                }
            }
            Log.e(TAG, "setSurfaceViewSize-screenWidth: " + screenWidth);
            Log.e(TAG, "setSurfaceViewSize-screenHeight: " + screenHeight);
            // Fixes the surface buffer to the chosen stream size, so the preview output matches a
            // size the camera reports for SurfaceTexture.
            surfaceHolder.setFixedSize(screenWidth,screenHeight);
        }
    }

    public void initCamera() throws CameraAccessException {
        // The instance context must be an Activity, or this cast throws.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // Lens lookup and opening happen only in the granted callback; when permission is denied,
        // cameraDevice stays null and capturePhoto answers "Camera is not open".
        PermissionManger.requestPermission(activity, Manifest.permission.CAMERA, new PermissionManger.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                try {
                    // 使用前置摄像头
                    for (String id : cameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                            cameraId = id;
                            break;
                        }
                    }
                    // The size must be fixed before openCamera, because onOpened at once builds a
                    // session on this surface.
                    setSurfaceViewSize();
                    openCamera();
                } catch (CameraAccessException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onPermissionDenied() {

            }
        });
    }

    public void openCamera(){
        // Re-checks permission and returns silently, leaving cameraDevice null.
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.e(TAG, "openCamera");
        try {
            // The state callbacks run on the main looper, so cameraDevice is assigned and
            // startPreview runs on the main thread.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    cameraDevice = camera;

                    Log.e(TAG, "onOpened");
                    startPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // Nulling the device makes capturePhoto report "Camera is not open" and makes
                    // startPreview return early.
                    camera.close();
                    cameraDevice = null;
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One-shot bridge from the image listener to the callback of the capture that produced the
     * image.
     */
    public interface OnPhotoCapturedListener {
        void onPhotoCaptured(String base64String);
    }

    public void setOnPhotoCapturedListener(CameraComponent.OnPhotoCapturedListener listener) {
        Log.e(TAG, "setOnPhotoCapturedListener: " );
        this.mPhotoCapturedListener = listener;
    }

    private void notifyPhotoCaptured(String base64String) {
        if (mPhotoCapturedListener != null) {
            mPhotoCapturedListener.onPhotoCaptured(base64String);
        }
    }

    /**
     * Runs on the looper of the thread that called setOnImageAvailableListener with a null
     * handler, here the UI thread used by capturePhoto.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = reader -> {
        // 拍照回调
        Log.d(TAG, "done开始拍照");
        Image image = reader.acquireLatestImage();
        // A JPEG image has one plane, and it holds the whole encoded file, Exif included.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] imageData = new byte[buffer.remaining()];
        buffer.get(imageData);

        // 获取旋转角度
        ExifInterface exifInterface = null;
        try {
            // Reads Exif from the raw JPEG bytes so the rotation can be applied to the pixels.
            exifInterface = new ExifInterface(new ByteArrayInputStream(imageData));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Matrix matrix = new Matrix();
        // Only two Exif values are mapped as written: ROTATE_180 gives 180 and ROTATE_90 gives 90;
        // every other value, including NORMAL and UNDEFINED, gives 270.
        matrix.setRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : (orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 270));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Matrix mirrorMatrix = new Matrix();
        // Scaling x by -1 flips the image left to right; createBitmap shifts the result back into
        // positive coordinates.
        mirrorMatrix.postScale(-1, 1); // 水平镜像
        // 使用镜像矩阵对图片进行转换
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirrorMatrix, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoding at quality 100 writes no Exif, so the rotation and mirror are baked into the
        // pixels of the returned JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks in the output, so callers receive multi-line text.
        String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);

        notifyPhotoCaptured(base64String);

        // 清除图像缓冲区
        image.close();
    };

    // 拍照
    @UniJSMethod(uiThread = true)
    public void capturePhoto(final UniJSCallback callback) {
        // Before the camera has opened, or after the permission was denied, there is nothing to
        // capture with.
        if (cameraDevice == null) {
            onCapturePhoto(callback,"",false,"Camera is not open");
            return;
        }
        // A new JPEG reader with maxImages 1 is made on every call, and the previous one is closed.
        if (imageReader != null) imageReader.close();
        // The JPEG reader uses the preview stream size chosen in setSurfaceViewSize.
        imageReader = ImageReader.newInstance(screenWidth,screenHeight,ImageFormat.JPEG,1);
        imageReader.setOnImageAvailableListener(imageAvailableListener,null);
        try {
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());

            // Creating this session ends the preview session, so the preview stops until
            // onCapturePhoto calls startPreview; cameraCaptureSession still holds that closed
            // session.
            cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    if (cameraDevice == null) {
                        return;
                    }
                    try {
                        // 拍照
                        Log.d(TAG, "开始拍照");
                        // No capture callback is passed; the result arrives only through the
                        // reader's image listener.
                        session.capture(captureRequestBuilder.build(), null, null);

                        try {
                            session.stopRepeating();
                            session.close();
                        } catch (CameraAccessException e) {
                            Log.e(TAG, "Error closing capture session: " + e.getMessage());
                        }

                        // The image listener and this callback both run on the main looper, so
                        // this listener is in place before the image callback can run.
                        setOnPhotoCapturedListener(base64String -> onCapturePhoto(callback,base64String,true,""));

                    } catch (CameraAccessException e) {
                        // On failure the script gets success false with the exception message, and
                        // onCapturePhoto still restarts the preview.
                        onCapturePhoto(callback,"",false,e.getMessage());
                        Log.e(TAG, "Error starting camera capture: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    onCapturePhoto(callback,"",false,"CameraCaptureSession configuration failed");
                    Log.e(TAG, "CameraCaptureSession configuration failed");
                }
            }, null);
        } catch (CameraAccessException e) {
            onCapturePhoto(callback,"",false,e.getMessage());
            Log.e(TAG, "Error creating camera capture: " + e.getMessage());
        }
    }

    // 拍照结束，封装返回值并执行method方法和触发钩子
    public void onCapturePhoto(JSCallback callback,String base64String,Boolean success, String error){
        if(callback != null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("base64String", base64String);
            jsonObject.put("success", success);
            jsonObject.put("error", error);
            callback.invoke(jsonObject);
        }
        Map<String, Object> eventDetail = new HashMap<>();
        Map<String, Object> onCallbackData = new HashMap<>();
        onCallbackData.put("base64String", base64String);
        onCallbackData.put("success", success);
        onCallbackData.put("error", error);
        eventDetail.put("detail",onCallbackData);
        fireEvent("onCapturePhoto",eventDetail);
        // Needed because the capture session replaced the preview session; with no camera open it
        // returns at once.
        startPreview();
    }

    @UniJSMethod
    public void startPreview(){
        Log.e(TAG, "startPreview: 开始预览");
        // Without an open camera there is no preview to start.
        if (cameraDevice == null) {
            return;
        }
        try {
            if (surfaceTexture == null) {
                // Texture name 0 is passed as given; the texture only serves as a second output
                // for the preview stream.
                surfaceTexture = new SurfaceTexture(0);
            }
            Surface surface = new Surface(surfaceTexture);
            mPreviewCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Both targets must also be in the session's output list below, or building the
            // session fails.
            mPreviewCaptureRequestBuilder.addTarget(surfaceHolder.getSurface());
            mPreviewCaptureRequestBuilder.addTarget(surface);

            // Below Android P no session is created, so the request is built but no preview
            // appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cameraDevice.createCaptureSession(Arrays.asList(surfaceHolder.getSurface(), surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        // Stored for updatePreview, endPreview and destroy.
                        cameraCaptureSession = session;
                        updatePreview();
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Log.e(TAG, "onConfigureFailed: 预览失败");
                    }
                }, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the repeating preview request 500 ms later. It needs cameraCaptureSession and
     * mPreviewCaptureRequestBuilder from startPreview; a session that a capture has closed
     * meanwhile is only logged.
     */
    private void updatePreview() {
        Log.e(TAG, "updatePreview" );
        // new Handler() binds to the calling thread's looper, which is the main thread for every
        // caller shown here.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // 执行需要延迟执行的代码
                    Log.e(TAG, "初始化开启预览");
                    // After endPreview or destroy, or before the first session, there is no
                    // session to repeat on.
                    if (cameraCaptureSession == null) {
                        return;
                    }
                    // Frame callbacks for the repeating request are delivered on
                    // backgroundHandler's thread.
                    cameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                        @Override
                        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                            super.onCaptureStarted(session, request, timestamp, frameNumber);
                        }
                    }, backgroundHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    Log.e(TAG, "初始化开启预览失败: " + e);
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 500); // 500 毫秒延迟
    }

    @UniJSMethod
    public void endPreview(){
        // Stops and forgets the preview session; a later startPreview can build a new one on the
        // still-open camera.
        if(cameraCaptureSession != null){
            try {
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            } catch (CameraAccessException e) {
                // Unlike a capture failure, a failure here is rethrown unchecked to the caller.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    @UniJSMethod
    public void destroy(){
        // Nulling the fields makes repeated destroy calls a no-op. The camera, the reader and the
        // background threads are released too.
        if(cameraCaptureSession != null){
            Log.e(TAG, "destroy-销毁");
            try {
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // The device is closed after its session so the session is stopped first.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // quitSafely lets messages already due on the camera threads finish before their loopers
        // stop.
        backgroundHandler.getLooper().quitSafely();
        backgroundImgHandler.getLooper().quitSafely();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.e(TAG, "切换后台 ");
        // Pause and resume both only re-send the repeating request on the stored session; they do
        // not reopen the camera.
        updatePreview();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.e(TAG, "切换前台 ");
        updatePreview();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.e(TAG, "销毁 ");
        // Activity teardown releases the session, camera, reader and background threads through
        // destroy.
        destroy();
    }
}
