/*
 * Captures a document photo with the back camera through Camera2, or imports one from the system
 * document picker, writes it as a JPEG temp file in the cache directory, and passes that path with
 * the doc id to CropActivity. Camera work runs on a dedicated handler thread. open() picks a
 * camera and JPEG size, builds the ImageReader and opens the device, and onOpened then starts the
 * preview session. shoot() sends one still capture to the reader, and onJpeg writes the file and
 * launches the crop screen. The busy flag blocks overlapping captures until the capture fails or
 * the screen pauses; onPause releases the camera and onResume reopens it.
 */
package com.brirolio.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CamActivity extends Activity {

    /**
     * Request codes for the permission prompt and the crop screen; the gallery picker uses the
     * literal 21.
     */
    static final int REQ_PERM = 5;
    static final int REQ_CROP = 6;

    /**
     * Doc id from the launching intent, forwarded unchanged to CropActivity.
     */
    String docId;
    TextureView preview;
    HandlerThread camThread;
    /**
     * Every camera callback and the image listener are posted here, so device, session and busy
     * are written from both this thread and the UI thread.
     */
    Handler cam;
    CameraDevice device;
    CameraCaptureSession session;
    ImageReader reader;
    Size jpegSize;
    /**
     * Fallback used when the camera does not report SENSOR_ORIENTATION; open() overwrites it.
     */
    int sensorOrientation = 90;
    /**
     * Set by shoot() and cleared when the capture, image read or file write fails, when the
     * screen pauses, or when the crop screen returns without RESULT_OK.
     */
    boolean busy;
    /** Set between onPause and onResume; a camera that opens meanwhile is closed at once. */
    volatile boolean paused;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        docId = getIntent().getStringExtra("doc");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 8));
        TextView closeBtn = Ui.title(this, "✕");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(22);
        closeBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        top.addView(closeBtn);
        TextView hint = Ui.label(this,
                Ui.s("صوّر الورقة كاملة وهي على سطح مستوي", "Fit the whole page in the frame"));
        hint.setTextColor(0xccffffff);
        hint.setPadding(Ui.dp(this, 10), 0, 0, 0);
        top.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = Ui.row(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(0, 0, 0, Ui.dp(this, 26));

        Button gallery = Ui.button(this, Ui.s("صور", "Gallery"), false);
        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType("image/*");
                startActivityForResult(it, 21);
            }
        });

        View shutter = new View(this);
        shutter.setBackground(Ui.round(0xffffffff, Ui.dp(this, 40),
                Ui.dp(this, 5), 0x66000000));
        shutter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shoot();
            }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 74), Ui.dp(this, 74));
        sp.setMargins(Ui.dp(this, 26), 0, Ui.dp(this, 26), 0);

        bottom.addView(gallery, new LinearLayout.LayoutParams(-2, -2));
        bottom.addView(shutter, sp);
        TextView spacer = new TextView(this);
        spacer.setWidth(Ui.dp(this, 76));
        bottom.addView(spacer);
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(root);

        // Started before the surface listener is set, so open() always has a looper for its
        // callbacks.
        camThread = new HandlerThread("cam");
        camThread.start();
        cam = new Handler(camThread.getLooper());

        // The camera is opened only once the TextureView has a SurfaceTexture, because
        // startPreview() needs it.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                open();
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture s) {
            }
        });
    }

    protected void onResume() {
        super.onResume();
        paused = false;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
        // Reopen the camera when the preview surface survived a pause or the permission was just granted
        else if (preview.isAvailable() && device == null)
            open();
    }

    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        // An empty result array means the request was interrupted, and it is treated as a denial.
        if (code == REQ_PERM && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            Ui.toast(this, Ui.s("التطبيق محتاج الكاميرا عشان يصوّر الورق", "Camera permission is needed"));
            finish();
        }
    }

    /**
     * Uses the first back-facing camera and otherwise the first listed id; any exception,
     * including an empty camera list, ends in the toast.
     */
    void open() {
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            String camId = null;
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Integer f = cc.get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) {
                    camId = id;
                    break;
                }
            }
            if (camId == null) camId = cm.getCameraIdList()[0];
            CameraCharacteristics chars = cm.getCameraCharacteristics(camId);
            Integer so = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;

            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            // When no JPEG sizes are reported, a single 1080x1920 size is assumed.
            if (sizes == null || sizes.length == 0) sizes = new Size[]{new Size(1080, 1920)};
            // Largest JPEG size that does not exceed 12 megapixels
            Size best = null;
            for (Size s : sizes) {
                // The product is taken in long to avoid int overflow. For example, 4000x3000 =
                // 12,000,000 is accepted, while 4032x3024 = 12,192,768 is skipped.
                long px = (long) s.getWidth() * s.getHeight();
                if (px <= 12_000_000L && (best == null || px > (long) best.getWidth() * best.getHeight()))
                    best = s;
            }
            // If every size is above 12 MP, the first listed size is used.
            if (best == null) best = sizes[0];
            jpegSize = best;

            // Holds up to two images, and onJpeg runs on the camera thread. A reader from an
            // earlier open is closed first.
            if (reader != null) reader.close();
            reader = ImageReader.newInstance(best.getWidth(), best.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) {
                    onJpeg(r);
                }
            }, cam);

            // openCamera requires the permission at call time; if it is missing, the reader is
            // built but no device is opened.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                return;
            cm.openCamera(camId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice cd) {
                    if (paused) { cd.close(); return; }
                    device = cd;
                    startPreview();
                }

                // Clearing device lets onResume's device == null check reopen the camera later.
                public void onDisconnected(CameraDevice cd) {
                    cd.close();
                    device = null;
                }

                public void onError(CameraDevice cd, int e) {
                    cd.close();
                    device = null;
                }
            }, cam);
        } catch (Exception e) {
            Ui.toast(this, Ui.s("الكاميرا مش متاحة", "Camera unavailable"));
        }
    }

    /**
     * Runs on the camera thread from onOpened. Camera2 needs every output surface declared when
     * the session is created, so the reader surface is included even though preview frames never
     * go to it.
     */
    void startPreview() {
        try {
            SurfaceTexture st = preview.getSurfaceTexture();
            if (st == null) return;
            // The buffer is sized to the view's pixel size with no matching against supported
            // preview sizes.
            st.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
            final Surface previewSurf = new Surface(st);
            final List<Surface> targets = new ArrayList<>();
            targets.add(previewSurf);
            targets.add(reader.getSurface());
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try {
                        CaptureRequest.Builder rb = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // targets.get(0) is the preview surface. The reader is targeted only by
                        // still captures, so preview frames never fill its two slots.
                        rb.addTarget(targets.get(0));
                        rb.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        rb.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        s.setRepeatingRequest(rb.build(), null, cam);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Ui.toast(CamActivity.this, Ui.s("الكاميرا مش متاحة", "Camera unavailable"));
                            }
                        });
                    }
                }

                // On failure session stays null, so shoot() does nothing.
                public void onConfigureFailed(CameraCaptureSession s) {
                }
            }, cam);
        } catch (Exception ignored) {
        }
    }

    void shoot() {
        // Ignores taps while a capture is pending or before the session is configured.
        if (busy || device == null || session == null) return;
        busy = true;
        try {
            CaptureRequest.Builder rb = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            rb.addTarget(reader.getSurface());
            rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            rb.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            rb.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            // The JPEG arrives through the reader's listener in onJpeg; a failed capture sends
            // none, so it re-arms the shutter here.
            session.capture(rb.build(), new CameraCaptureSession.CaptureCallback() {
                public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    busy = false;
                }
            }, cam);
        } catch (Exception e) {
            // Clearing busy lets the user press the shutter again after a failed request.
            busy = false;
        }
    }

    /**
     * Subtracts the display rotation in degrees from the sensor orientation, modulo 360. For
     * example, a sensor at 90 with ROTATION_90 gives 0, and with ROTATION_270 it gives 180.
     */
    int jpegOrientation() {
        int rotation;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return (sensorOrientation - rotation + 360) % 360;
    }

    void onJpeg(ImageReader r) {
        // Takes the newest queued image and drops older ones; null means nothing was ready, which
        // releases busy.
        Image im = r.acquireLatestImage();
        if (im == null) {
            busy = false;
            return;
        }
        try {
            Image.Plane[] planes = im.getPlanes();
            // A JPEG Image has one plane holding the compressed bytes; they are copied out because
            // the image is closed in finally.
            ByteBuffer buf = planes[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            final File out = File.createTempFile("cap", ".jpg", getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
            // The activity is started on the UI thread because this runs on the camera thread;
            // busy stays set until this screen pauses for the crop screen.
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent it = new Intent(CamActivity.this, CropActivity.class);
                    it.putExtra("doc", docId);
                    it.putExtra("file", out.getAbsolutePath());
                    startActivityForResult(it, REQ_CROP);
                }
            });
        } catch (Exception e) {
            busy = false;
        } finally {
            // Closing the image frees one of the reader's two slots.
            im.close();
        }
    }

    /**
     * When cropping succeeds, OK is passed back and this screen finishes; a cancelled crop re-arms
     * the shutter.
     */
    protected void onActivityResult(int rq, int res, Intent data) {
        super.onActivityResult(rq, res, data);
        if (rq == REQ_CROP) {
            if (res == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else busy = false;
        } else if (rq == 21 && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                File out = File.createTempFile("pick", ".jpg", getCacheDir());
                try (java.io.InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) fos.write(b, 0, n);
                }
                Intent it = new Intent(this, CropActivity.class);
                it.putExtra("doc", docId);
                it.putExtra("file", out.getAbsolutePath());
                startActivityForResult(it, REQ_CROP);
            } catch (Exception e) {
                // On failure the camera screen stays open for another try.
                Ui.toast(this, Ui.s("مش قادر أقرا الصورة", "Could not read image"));
            }
        }
    }

    /**
     * Closes the session before the device and clears both, so shoot() becomes a no-op and
     * onResume reopens the camera.
     */
    protected void onPause() {
        super.onPause();
        paused = true;
        try {
            if (session != null) session.close();
        } catch (Exception ignored) {
        }
        try {
            if (device != null) device.close();
        } catch (Exception ignored) {
        }
        session = null;
        device = null;
        // A capture cut off here sends no image, so the shutter is re-armed.
        busy = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets already-queued camera callbacks run before the looper stops.
        if (camThread != null) camThread.quitSafely();
        if (reader != null) reader.close();
    }
}
