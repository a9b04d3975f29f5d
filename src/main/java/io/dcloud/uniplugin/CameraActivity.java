package io.dcloud.uniplugin;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the system camera app as soon as it is created. The captured photo is not read; the result
 * is only logged, and the activity then finishes.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("aaa", "启动相机应用");
        // 启动相机应用
        // A recreated activity already waits for the camera app's result.
        if (savedInstanceState == null) {
            dispatchTakePictureIntent();
        }
    }

    private void dispatchTakePictureIntent() {
        Log.d("aaa", "启动相机应用2");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE. Then
        // nothing is started and this activity stays open with no result.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Log.d("aaa", "启动相机应用3");
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code must match the one passed to startActivityForResult.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Log.d("aaa", "启动相机应用5");
        } else {
            Log.d("aaa", "启动相机应用7");
            // 处理相机应用未成功捕获图像的情况
        }
        finish();
    }
}
