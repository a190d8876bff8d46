/*
 * Opens a camera once the session is running and the view's surface exists, whichever comes last:
 * start and onSurfaceTextureAvailable both call openCamera, and its guards let only one open
 * through. openCamera picks a front-facing camera, sizes the view and the buffer, wraps the
 * texture in a Surface and opens the device with a fresh callback. onOpened stores the device and
 * creates a session on that Surface, and onConfigured starts a repeating preview request. stop,
 * the surface being destroyed and every failure path end in closeCamera, which clears the request,
 * session, device and surface fields so a later start can begin again.
 */
package com.tallezo.videochat.Helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

/**
 * Shows the front camera's live preview in a texture view. Nothing is recorded; the id and flag
 * given to the constructor are not used.
 *
 * Camera callbacks run on the main looper, the same thread as start/stop, so a late onOpened or
 * onConfigured can simply check the fields without locking. Only a preview is shown, so the
 * callbacks do very little work.
 */
public class CallSession {

    private static final String TAG = "CallSession";
    /**
     * Upper bound used by choosePreviewSize; for example a 3840x2160 output is skipped there,
     * while 1920x1080 qualifies.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    private final Context context;
    private final AutoFitTextureView textureView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** True between start and stop; callbacks that arrive after stop are dropped. */
    private boolean running;
    /**
     * Callback of the open request in flight. Each open gets its own callback, so a device from
     * a request that stop() abandoned is recognised and closed when it arrives.
     */
    private CameraDevice.StateCallback pendingOpen;
    /**
     * Set only by onOpened for the current request and cleared by closeCamera; while it is
     * non-null, openCamera refuses to open another device.
     */
    CameraDevice cameraDevice;
    /**
     * Stored by onConfigured only when its device is still the current one, so closeCamera never
     * closes a session belonging to an abandoned device.
     */
    private CameraCaptureSession captureSession;
    /**
     * Built from the texture before the device is opened; it is both the session's only output and
     * the preview request's target, and closeCamera releases it last.
     */
    private Surface previewSurface;

    /**
     * Only stores the context and view; no camera work happens until start.
     */
    public CallSession(Context context, AutoFitTextureView textureView, String id, boolean flag) {
        this.context = context;
        this.textureView = textureView;
    }

    /**
     * Calling it again while running does nothing. When the view has no surface yet, the camera is
     * opened later from onSurfaceTextureAvailable instead.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The listener is set either way so the camera is closed if the surface goes away.
        textureView.setSurfaceTextureListener(surfaceListener);
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture != null) {
            openCamera(texture, textureView.getWidth(), textureView.getHeight());
        }
    }

    public void stop() {
        // Cleared before closing, so an onOpened that arrives afterwards sees running as false and
        // closes its device instead of keeping it.
        running = false;
        // Removing the listener keeps a surface that becomes available after stop from reopening
        // the camera.
        textureView.setSurfaceTextureListener(null);
        closeCamera();
    }

    public void resume() {
        start();
    }

    public void pause() {
        stop();
    }

    private void openCamera(SurfaceTexture texture, int viewWidth, int viewHeight) {
        // Blocks a second open while a request is in flight or a device is held, since start and
        // the surface listener may both reach this.
        if (!running || pendingOpen != null || cameraDevice != null) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // running stays true, so the next onSurfaceTextureAvailable calls openCamera again and
            // rechecks the permission.
            Log.w(TAG, "Camera permission not granted");
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Log.w(TAG, "No camera available");
                return;
            }
            // Falls back to the first listed camera when none reports LENS_FACING_FRONT; a camera
            // with no facing value is passed over.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }
            }
            // The map may be null; choosePreviewSize then falls back to the view size.
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = choosePreviewSize(map, viewWidth, viewHeight);
            // Sensor sizes are landscape, so a portrait view gets the swapped ratio.
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                // For example, a 1280x720 output in portrait gives the view a 720:1280 ratio.
                textureView.setAspectRatio(size.getHeight(), size.getWidth());
            } else {
                textureView.setAspectRatio(size.getWidth(), size.getHeight());
            }
            // A zero size only comes from the view-size fallback before layout; the texture's
            // default buffer size is then left unchanged.
            if (size.getWidth() > 0 && size.getHeight() > 0) {
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            }
            previewSurface = new Surface(texture);
            // Stored before the request goes out so onOpened can check by identity that it still
            // belongs to the live request.
            pendingOpen = newDeviceCallback();
            manager.openCamera(cameraId, pendingOpen, handler);
        } catch (CameraAccessException | SecurityException | IllegalStateException
                | IllegalArgumentException e) {
            // closeCamera releases the Surface just made and clears pendingOpen, so the guard
            // above lets a later call try again.
            Log.e(TAG, "Could not open camera", e);
            closeCamera();
        }
    }

    /**
     * Largest output not bigger than 1920x1080, else the first one; the view size when the camera
     * reports no map. Zero sizes are kept at zero, which AutoFitTextureView treats as no ratio.
     */
    private static Size choosePreviewSize(StreamConfigurationMap map, int viewWidth, int viewHeight) {
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            // Negative view sizes are clamped, so for example -1x-1 becomes 0x0.
            return new Size(Math.max(viewWidth, 0), Math.max(viewHeight, 0));
        }
        Size best = null;
        for (Size s : sizes) {
            // The long products avoid int overflow, and a strictly larger area is required, so the
            // first of two equal-area sizes wins. With 3840x2160, 1920x1080 and 1280x720 the first
            // is over the cap and 1920x1080 (2,073,600 pixels) beats 1280x720 (921,600).
            if (s.getWidth() <= MAX_WIDTH && s.getHeight() <= MAX_HEIGHT && (best == null
                    || (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = s;
            }
        }
        // When every output exceeds the cap, the first listed size is used even though it is
        // bigger than 1920x1080.
        return best != null ? best : sizes[0];
    }

    private void startPreview(CameraDevice camera) {
        try {
            // The session callback is bound to this device, so onConfigured can tell whether the
            // device was replaced in the meantime.
            camera.createCaptureSession(Collections.singletonList(previewSurface),
                    newSessionCallback(camera), handler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Could not create capture session", e);
            closeCamera();
        }
    }

    /** Safe to call when nothing is open. */
    private void closeCamera() {
        // Dropping the pending callback first means a device that arrives later for that request
        // fails the identity check in onOpened and is closed there.
        pendingOpen = null;
        // The order is session, then device, then Surface, so nothing is still writing frames when
        // the Surface is released.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private CameraDevice.StateCallback newDeviceCallback() {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // A device that no field will hold, because its request was abandoned or the
                // session was stopped, is closed here or it would stay open.
                if (this != pendingOpen || !running) {
                    camera.close();
                    return;
                }
                // From here on, the cameraDevice field rather than pendingOpen is what keeps
                // openCamera from opening a second device.
                pendingOpen = null;
                cameraDevice = camera;
                startPreview(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.w(TAG, "Camera disconnected");
                release(camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.e(TAG, "Camera error " + error);
                release(camera);
            }

            /** Clears the fields only if they still belong to this request. */
            private void release(CameraDevice camera) {
                camera.close();
                // A device from an abandoned request matches neither pendingOpen nor cameraDevice,
                // so it is closed without touching the live request's state.
                if (this == pendingOpen || camera == cameraDevice) {
                    closeCamera();
                }
            }
        };
    }

    /** The session is dropped if its device was closed or replaced while it was configured. */
    private CameraCaptureSession.StateCallback newSessionCallback(final CameraDevice camera) {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // The camera no longer matches when closeCamera nulled the field or a newer open
                // replaced it; the session is then closed unused.
                if (camera != cameraDevice) {
                    session.close();
                    return;
                }
                // Stored before the request is built, so closeCamera still closes the session if
                // starting the preview throws.
                captureSession = session;
                try {
                    CaptureRequest.Builder builder =
                            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(previewSurface);
                    // Passing no capture callback means no per-frame callbacks; frames keep
                    // flowing until the session is closed.
                    session.setRepeatingRequest(builder.build(), null, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    // The session stays stored and open after this failure; only closeCamera ends
                    // it.
                    Log.e(TAG, "Could not start preview", e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // Only logs: the device stays stored, so openCamera will not open again until stop
                // or surface destruction runs closeCamera.
                Log.e(TAG, "Capture session configuration failed");
            }
        };
    }

    private final TextureView.SurfaceTextureListener surfaceListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

        /** The camera must stop writing into the surface before it is released. */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            closeCamera();
            // Returning true leaves releasing the SurfaceTexture to the TextureView itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };
}
