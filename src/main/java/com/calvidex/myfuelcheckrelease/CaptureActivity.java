/*
 * Runs a capture screen that takes an image from the device camera or from the gallery picker,
 * scales it to 1500 pixels wide, and stores it in the app-private file capture.img before opening
 * ReviewCaptureActivity. The camera is opened in onResume through startCamera, which first obtains
 * the CAMERA permission, and it is released in onPause. A camera shot arrives in onPictureTaken
 * and is saved on a background AsyncTask, while a gallery pick is saved on the main thread in
 * onActivityResult. captureInProgress blocks a second capture while one is under way.
 */
package com.calvidex.myfuelcheckrelease;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureActivity extends AppCompatActivity implements Camera.PictureCallback, View.OnClickListener {

    /**
     * Open camera handle, or null when none was acquired or after releaseCamera; captureImage
     * checks it before shooting.
     */
    private Camera camera;
    /**
     * Preview view created by the last successful startCamera. Its rotationRequired angle is
     * applied to captured pictures, and processCaptureResult saves nothing while it is null.
     */
    private CameraPreview preview;
    /**
     * Shared with ProcessCaptureAndSave, which shows it while saving. It is made non-cancelable so
     * it stays up until the save finishes and the review screen opens.
     */
    protected ProgressDialog progressDialog;
    /**
     * Cached result of the permission check; once it is true, getCameraPermission skips the system
     * check.
     */
    private boolean cameraPermission = false;
    /**
     * Set when the capture or gallery button is tapped and cleared once review is launched or an activity
     * result arrives, so repeated taps cannot start a second capture.
     */
    boolean captureInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // Only the gallery button is wired here; the capture button gets its listener in
        // startCamera once a camera is set up.
        findViewById(R.id.galleryButton).setOnClickListener(this);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera cam = null;
        try {
            cam = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return cam; // returns null if camera is unavailable
    }

    protected void captureImage() {
        if (camera != null) {
            // Only the JPEG callback is passed, so onPictureTaken receives compressed bytes.
            camera.takePicture(null, null, this);
        }
        else {
            cameraFailure();
        }
    }

    protected void processCaptureResult(byte[] data) {
        if (preview != null) {
            FileOutputStream os;
            try {
                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Scales to 1500 pixels wide and rotates by the preview's angle before writing.
                img = preprocessBitmap(img, preview.rotationRequired);
                // Each capture overwrites the same private file, which the gallery path also
                // writes.
                os = openFileOutput("capture.img", MODE_PRIVATE);
                img.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (!captureInProgress) {
            switch (view.getId()) {
                case R.id.captureButton:
                    captureInProgress = true;
                    captureImage();
                    break;
                case R.id.galleryButton:
                    captureInProgress = true;
                    // Request code 5 is the value onActivityResult matches to recognise the
                    // gallery result.
                    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pick, 5);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reacquires the camera each time the screen returns, since onPause releases it.
        startCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is freed while this screen is in the
        // background.
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            // Nulling the field makes captureImage report a failure rather than use a released
            // camera.
            camera = null;
        }
    }


    /** Called when JPEG/Raw picture data has become available.
     * @param bytes The raw data of the jpeg/raw picture.
     * @param camera The {@link android.hardware.Camera Camera} the callback is from */
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // Decoding and saving run off the main thread, and the progress dialog covers the wait.
        ProcessCaptureAndSave pd = new ProcessCaptureAndSave(bytes, progressDialog);
        pd.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handles an image picked from the media gallery
        if (requestCode == 5 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                Bitmap img;
                FileOutputStream os;
                try {
                    img = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    // Gallery images get no rotation, because an angle of 0 skips the matrix step.
                    img = preprocessBitmap(img, 0);
                    os = openFileOutput("capture.img", MODE_PRIVATE);
                    // Saved as PNG, unlike the camera path's JPEG, under the same file name.
                    img.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                    launchReviewActivity();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared for any request code and result, including a cancelled pick, so the buttons work
        // again.
        captureInProgress = false;
    }

    protected void launchReviewActivity() {
        Intent intent = new Intent(this, ReviewCaptureActivity.class);
        startActivity(intent);
        // finish removes this screen, so going back from the review screen does not return here.
        finish();
    }

    /**
     * Fixes the width at 1500 and keeps the aspect ratio. For example, a 4000x3000 source gives a
     * ratio of 0.75 and a height of 1125. A nonzero angle then rotates the scaled copy, and a
     * 90-degree turn makes it 1125x1500. The scaling uses no filtering; the rotation does.
     */
    public static Bitmap preprocessBitmap(Bitmap source, float angle) {
        float ratio = (float) source.getHeight() / source.getWidth();
        int height = Math.round(1500 * ratio);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, 1500, height, false);
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, since CAMERA is the only permission requested.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPermission = true;
            startCamera();
        }
        else {
            cameraPermission = false;
        }
    }

    /**
     * Returns true only when the flag was already set. If the permission is already granted, it
     * sets the flag and calls startCamera itself, which now passes this check, then returns false
     * so the caller does not start the camera a second time. Otherwise it asks the system (request
     * code 0) and returns false, and onRequestPermissionsResult starts the camera once permission
     * is granted.
     */
    public boolean getCameraPermission() {
        if (!cameraPermission) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, 0);
            }
            else {
                cameraPermission = true;
                startCamera();
            }
            return false;
        }
        return true;
    }

    public void startCamera() {
        if (getCameraPermission()) {
            Camera.Parameters params;
            Camera.Size bestsz = null;
            // Drops any handle from an earlier start before opening a new one.
            releaseCamera();
            camera = getCameraInstance();
            if (camera != null) {
                params = camera.getParameters();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The display size, capped at 2000 high and 1500 wide, bounds the picture size
                // chosen below.
                int maxh = displayMetrics.heightPixels;
                int maxw = displayMetrics.widthPixels;
                if (maxh > 2000) {
                    maxh = 2000;
                }
                if (maxw > 1500) {
                    maxw = 1500;
                }
                if (params != null) {
                    // pick the largest supported picture size that fits within the display limits
                    for (Camera.Size sz : params.getSupportedPictureSizes()) {
                        // The first listed size is taken unconditionally. A later one replaces it
                        // if the kept one is too large, or if it is no smaller in either dimension
                        // and fits within maxw by maxh.
                        if (bestsz == null || bestsz.width > maxw || bestsz.height > maxh || (sz.width >= bestsz.width && sz.height >= bestsz.height && sz.width <= maxw && sz.height <= maxh)) {
                            bestsz = sz;
                        }
                    }
                    if (bestsz != null) {
                        params.setPictureSize(bestsz.width, bestsz.height);
                        camera.setParameters(params);

                        // show the preview, in place of an earlier start's, and hook up the Take
                        // Picture button
                        preview = new CameraPreview(this, camera);
                        FrameLayout frameLayout = findViewById(R.id.camera_preview);
                        frameLayout.removeAllViews();
                        frameLayout.addView(preview);
                        ImageButton captureButton = findViewById(R.id.captureButton);
                        captureButton.setOnClickListener(this);
                        // Only a fully configured camera returns early. A null camera, null
                        // parameters or an empty size list fall through to cameraFailure.
                        return;
                    }
                }
            }
            cameraFailure();
        }
    }

    private void cameraFailure() {
        final CaptureActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog cameraFailedDialog = builder.create();
        cameraFailedDialog.setCancelable(false);
        cameraFailedDialog.setTitle("Failed to acquire camera");
        cameraFailedDialog.setMessage("The device camera is unavailable, it may be already in use by another app. Would you like to try again?");
        cameraFailedDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Try Again reruns the whole start, which raises this dialog again if the camera
                // is still unavailable.
                activity.startCamera();
                cameraFailedDialog.dismiss();
            }
        });
        cameraFailedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cameraFailedDialog.dismiss();
                // Cancel closes the capture screen.
                activity.finish();
            }
        });
        cameraFailedDialog.show();
    }

    /**
     * Carries one capture's bytes. Its pre- and post-execute steps run on the main thread around
     * the background save.
     */
    final class ProcessCaptureAndSave extends AsyncTask {

        private byte[] imgdata;
        private ProgressDialog dialog;

        ProcessCaptureAndSave(byte[] imgdata, ProgressDialog dialog) {
            this.imgdata = imgdata;
            this.dialog = dialog;
        }

        @Override
        protected final void onPreExecute() {
            this.dialog.setMessage("Capturing image...");
            this.dialog.show();
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            processCaptureResult(imgdata);
            return null;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            if (this.dialog.isShowing())
            {
                this.dialog.dismiss();
            }
            // Review opens whether or not the save succeeded, since processCaptureResult only
            // prints an IOException.
            launchReviewActivity();
            captureInProgress = false;
        }
    }
}
