package com.calvidex.myfuelcheckrelease;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview on its surface. rotationRequired is the turn, in degrees clockwise,
 * that a picture captured by the camera needs to stand upright on the current display.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    int rotationRequired = 0;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Camera.open() opens the first back-facing camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        int degrees = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation() * 90;
        rotationRequired = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(rotationRequired);

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CaptureActivity releases the camera in onPause
    }
}
