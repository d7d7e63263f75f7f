package com.brirolio.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.ViewGroup;

import com.brirolio.scanner.host.ShadowCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Adding a page with the back camera (CamActivity), the host playing the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before public void english() { Ui.ar = false; }

    @After public void noScene() { System.clearProperty(ShadowCamera.SCENE); }

    /** The host's part: a back camera that takes 900x1200 JPEGs. */
    void backCamera() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cc).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21 /* the HAL format behind JPEG */, new Size(900, 1200)).build());
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
    }

    CamActivity camera(Store.Doc d, boolean allowed) {
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CamActivity.class, new Intent(ctx, CamActivity.class).putExtra("doc", d.id))
                .setup().get();
    }

    @Test public void shutterTakesThePhotoAndConfirmAddsThePage() throws Exception {
        backCamera();
        System.setProperty(ShadowCamera.SCENE, Kit.photo(ctx, "SHOT").getPath());
        Store.Doc d = Store.create(ctx);
        CamActivity cam = camera(d, true);
        Kit.until(() -> cam.session != null);
        assertEquals(new Size(900, 1200), cam.jpegSize);
        ViewGroup bottom = (ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) bottom.getChildAt(2)).getChildAt(1).performClick(); // the shutter
        Kit.until(() -> shadowOf(cam).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Kit.until(() -> c.cropView.getQuad()[0] > 100);
        Kit.tap(c.getWindow().getDecorView(), "Confirm");
        Kit.until(c::isFinishing);
        shadowOf(cam).receiveResult(crop, shadowOf(c).getResultCode(), null);
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertEquals(1, Store.load(ctx, d.id).pages.size());
    }

    @Test public void failedCaptureLeavesTheShutterWorking() throws Exception {
        backCamera();
        CamActivity cam = camera(Store.create(ctx), true);
        Kit.until(() -> cam.session != null);
        android.view.View shutter = ((ViewGroup) ((ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2)).getChildAt(1);
        shutter.performClick(); // no scene: the capture fails
        System.setProperty(ShadowCamera.SCENE, Kit.photo(ctx, "SHOT").getPath());
        Kit.until(() -> { shutter.performClick(); return shadowOf(cam).peekNextStartedActivityForResult() != null; });
    }

    @Test public void jpegIsTurnedUprightForTheDisplayRotation() {
        CamActivity cam = camera(Store.create(ctx), true);
        android.view.Display display = cam.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRotation(android.view.Surface.ROTATION_90);
        assertEquals(0, cam.jpegOrientation());
        shadowOf(display).setRotation(android.view.Surface.ROTATION_270);
        assertEquals(180, cam.jpegOrientation());
    }

    @Test public void galleryButtonImportsAPictureIntoCrop() throws Exception {
        Store.Doc d = Store.create(ctx);
        CamActivity cam = camera(d, true);
        Kit.tap(cam.getWindow().getDecorView(), "Gallery");
        Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        java.io.File photo = Kit.photo(ctx, "PICKED");
        shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Kit.picked(ctx, photo)));
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(d.id, crop.getStringExtra("doc"));
        assertEquals(photo.length(), new java.io.File(crop.getStringExtra("file")).length());
    }

    @Test public void refusedPermissionClosesTheScreen() {
        backCamera();
        CamActivity cam = camera(Store.create(ctx), false);
        cam.onRequestPermissionsResult(CamActivity.REQ_PERM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed", ShadowToast.getTextOfLatestToast());
        assertTrue(cam.isFinishing());
    }

    @Test public void noCameraSaysUnavailable() throws Exception {
        camera(Store.create(ctx), true);
        Kit.until(() -> "Camera unavailable".equals(ShadowToast.getTextOfLatestToast()));
    }
}
