/*
 * Runs CaptureActivity under Robolectric on a device with one back camera mounted at 90 degrees.
 * The tests cover taking a photo, picking one from the gallery, and the dialog shown when no
 * camera is held. Both picture paths end the same way: the bitmap is scaled to 1500 wide, turned
 * by the camera's rotation, saved as capture.img in the files directory, and ReviewCaptureActivity
 * opens while the capture screen finishes. The last test calls the static preprocessBitmap
 * directly to pin down its sizes and rounding.
 */
package com.calvidex.myfuelcheckrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * Camera 0's parameters as seeded in setUp. Because Robolectric keeps them between opens, the
     * tests read the picture size the activity chose from this same object.
     */
    private Camera.Parameters params;

    @Before
    public void setUp() {
        // Clears the database, auth and places state and registers a fresh Play Store, so writes
        // from one test never reach the next.
        Host.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device: one back camera mounted at 90 degrees, with three picture sizes (Robolectric
        // keeps camera 0's parameters between opens). The display is 320x470.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Opened only to reach camera 0's parameters and seed the three picture sizes. It is
        // released so the activity can open the camera itself.
        Camera camera = Camera.open();
        params = camera.getParameters();
        params.set("picture-size-values", "160x120,320x240,640x480");
        camera.release();
    }

    /**
     * Builds the JPEG bytes fed to onPictureTaken: a blank w by h bitmap compressed at quality 90.
     */
    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Decodes the file the activity saved. BitmapFactory gives null if nothing decodable was
     * written.
     */
    private static Bitmap capture(Activity a) {
        return BitmapFactory.decodeFile(new File(a.getFilesDir(), "capture.img").getPath());
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each started screen can be checked
     * only once.
     */
    private static void assertReviewOpened(Activity a) {
        assertEquals(ReviewCaptureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void takesAPhoto() {
        // The user leaves the app and comes back: one preview, on the camera opened again.
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().pause().resume().get();
        // A pause and resume must leave exactly one CameraPreview in the frame, not stack a second
        // one.
        assertEquals(1, ((FrameLayout) a.findViewById(R.id.camera_preview)).getChildCount());
        // Of 160x120, 320x240 and 640x480, the activity chose the middle size.
        assertEquals(320, params.getPictureSize().width);
        assertEquals(240, params.getPictureSize().height);
        // The system creates the preview's surface.
        CameraPreview preview = (CameraPreview) ((FrameLayout) a.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Plays the system's part by calling surfaceCreated on every registered callback. For
        // CameraPreview, that attaches the holder and starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(a, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // With the camera at 90 and display rotation 0, CameraPreview computes (90 - 0 + 360) %
        // 360 = 90. That value sets both the preview orientation and the turn later applied to the
        // picture.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(90, preview.rotationRequired);

        List<Runnable> tasks = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the test controls when the save runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        a.findViewById(R.id.captureButton).performClick();
        // Robolectric's camera answers takePicture with an empty picture at once: the host drops
        // its save and hands the device's JPEG instead.
        assertEquals(1, tasks.size());
        // Drops the save that was started by Robolectric's empty picture.
        tasks.clear();
        a.onPictureTaken(jpeg(200, 100), camera);
        // Runs the queued save on this thread. Host.idle then delivers whatever it posted to the
        // main looper.
        tasks.get(0).run();
        Host.idle();
        Bitmap saved = capture(a); // 200x100 scaled to 1500x750, then turned
        // 200x100 scales to width 1500 and height 100*1500/200 = 750. The 90 degree turn then
        // swaps the sides to 750x1500.
        assertEquals(750, saved.getWidth());
        assertEquals(1500, saved.getHeight());
        assertReviewOpened(a);
    }

    @Test
    public void picksFromTheGallery() {
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The first pick is cancelled; the button must still work afterwards and start a second
        // pick.
        a.findViewById(R.id.galleryButton).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        a.findViewById(R.id.galleryButton).performClick();
        ShadowActivity.IntentForResult again = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5, again.requestCode);
        assertEquals(Intent.ACTION_PICK, again.intent.getAction());
        // Robolectric's MediaStore.Images.Media.getBitmap makes a blank bitmap of the size given for the Uri.
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Robolectric makes a 300x200 bitmap for this Uri, which scales to 1500 by 200*1500/300 =
        // 1000. The 1500x1000 result shows no quarter turn was applied to a gallery picture.
        ShadowBitmapFactory.provideWidthAndHeightHints(image, 300, 200);
        shadowOf(a).receiveResult(again.intent, Activity.RESULT_OK, new Intent().setData(image));
        Bitmap saved = capture(a);
        assertEquals(1500, saved.getWidth());
        assertEquals(1000, saved.getHeight());
        assertReviewOpened(a);
    }

    /** Robolectric's Camera.open() always gives a camera: the camera is gone as after onPause. */
    private static CaptureActivity withoutCamera() {
        // After pause the activity holds no camera, so tapping capture brings up the failure
        // dialog.
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().pause().get();
        a.findViewById(R.id.captureButton).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is found by appcompat's alertTitle id because the dialog is the support
        // AlertDialog.
        assertEquals("Failed to acquire camera", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return a;
    }

    @Test
    public void noCamera() {
        CaptureActivity a = withoutCamera();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opened the camera again, closed the dialog and kept the screen open.
        assertNotNull(ReflectionHelpers.getField(a, "camera"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        // A fresh screen is needed because the first one now holds a camera again.
        a = withoutCamera();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button gives up and finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void preprocessBitmapScalesTo1500WideThenTurns() {
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // 400x300 scales to width 1500 and height 300*1500/400 = 1125. A turn of 90 swaps that to
        // 1125x1500.
        Bitmap scaled = CaptureActivity.preprocessBitmap(source, 0);
        assertEquals(1500, scaled.getWidth());
        assertEquals(1125, scaled.getHeight());
        Bitmap turned = CaptureActivity.preprocessBitmap(source, 90);
        assertEquals(1125, turned.getWidth());
        assertEquals(1500, turned.getHeight());
        // 7x3 scales to 1500 by 3*1500/7 = 642.86. The expected 643 shows the height is rounded,
        // not cut down.
        assertEquals(643, CaptureActivity.preprocessBitmap(Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888), 0).getHeight());
    }
}
