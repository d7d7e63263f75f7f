/*
 * Host stand-in for the camera device under Robolectric, which can open a registered camera and
 * configure a session but never answers a capture. Its Robolectric shadows, listed in
 * robolectric.properties, let CamActivity's own Camera2 code run: a TextureView gets its surface
 * as soon as a listener is set; a still capture aimed at an ImageReader's surface delivers one
 * JPEG image through that reader's listener, on the handler the app gave. What the lens sees is
 * the JPEG file named by the system property scanner.camera.scene; with none set, or none to
 * read, the capture fails and says so through its callback's onCaptureFailed. Adding the back camera and its characteristics is left to whoever starts the screen.
 */
package com.brirolio.scanner.host;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ShadowCamera {
    public static final String SCENE = "scanner.camera.scene";

    /** The preview gets its surface once the app listens for it. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject TextureView view;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener l) {
            ReflectionHelpers.setField(view, "mListener", l);
            if (l == null || view.getSurfaceTexture() != null) return;
            SurfaceTexture st = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", st);
            new Handler(Looper.getMainLooper()).post(() -> l.onSurfaceTextureAvailable(st, view.getWidth(), view.getHeight()));
        }
    }

    /** Answers a still capture with the scene's JPEG in each ImageReader it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSession self;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            String scene = System.getProperty(SCENE);
            byte[] jpeg = null;
            try { if (scene != null) jpeg = Files.readAllBytes(Paths.get(scene)); }
            catch (java.io.IOException ignored) { }
            if (jpeg == null) {
                CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 1, 0, null);
                handler.post(() -> callback.onCaptureFailed(self, request, failure));
                return 1;
            }
            for (Reader r : Reader.OPEN)
                if (request.containsTarget(r.reader.getSurface())) r.deliver(jpeg);
            return 1;
        }
    }

    /** An ImageReader that hands out the JPEGs a capture put in it. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static final List<Reader> OPEN = new ArrayList<>();
        @RealObject ImageReader reader;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private final List<Image> queued = new ArrayList<>();

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
            listener = l;
            handler = h != null ? h : new Handler(Looper.myLooper());
            if (!OPEN.contains(this)) OPEN.add(this);
        }

        @Implementation
        protected Image acquireLatestImage() {
            synchronized (queued) {
                if (queued.isEmpty()) return null;
                Image last = queued.remove(queued.size() - 1);
                queued.clear();
                return last;
            }
        }

        @Implementation
        @Override
        protected void close() {
            OPEN.remove(this);
            super.close();
        }

        void deliver(byte[] jpeg) {
            synchronized (queued) { queued.add(new Jpeg(jpeg, reader.getWidth(), reader.getHeight(), reader.getImageFormat())); }
            if (listener != null) handler.post(() -> listener.onImageAvailable(reader));
        }
    }

    /** One compressed image in a single plane, as a camera's JPEG arrives. */
    static class Jpeg extends Image {
        private final ByteBuffer data;
        private final int width, height, format;

        Jpeg(byte[] bytes, int width, int height, int format) {
            data = ByteBuffer.wrap(bytes);
            this.width = width; this.height = height; this.format = format;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }
        @Override public Plane[] getPlanes() {
            return new Plane[]{ new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return data; }
            } };
        }
    }
}
