package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.widget.TextView;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.fragments.CallingFragment;
import com.tallezo.videochat.fragments.HomeFragment;
import com.tallezo.videochat.fragments.VideoChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    @After
    public void close() {
        AppRun.close();
    }

    @Test
    public void videoCallShowsTheCameraPreviewWhileResumedAndEndsHome() throws Exception {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(cameras).addCamera("" + id, camera);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = AppRun.homeController();
        MainActivity activity = controller.get();
        AppConstants.dataUrl = "http://127.0.0.1:1/snt/data.json";

        AppRun.click(activity, R.id.buttonVideoCall);
        TextView title = AppRun.screen(activity).requireView()
                .findViewById(R.id.textViewFragmentCallingIncomingCall);
        assertEquals(activity.getString(R.string.incoming_video), title.getText().toString());
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof VideoChatFragment));
        VideoChatFragment call = (VideoChatFragment) AppRun.screen(activity);
        Object session = AppRun.field(call, "callSession");
        TextureView preview = call.requireView().findViewById(R.id.mTextureView);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        AppRun.run(50);
        CameraDevice device = (CameraDevice) AppRun.field(session, "cameraDevice");
        assertEquals("1", device.getId());
        assertNotNull(AppRun.field(session, "captureSession"));

        controller.pause();
        assertNull(AppRun.field(session, "cameraDevice"));
        controller.resume();
        AppRun.run(2000);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void cameraRequestOpensTheCallOnlyWhenGrantedAndEndClosesIt() throws Exception {
        MainActivity activity = AppRun.home();
        String[] camera = {Manifest.permission.CAMERA};
        AppRun.click(activity, R.id.buttonVideoCall);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, camera, new int[] {PackageManager.PERMISSION_DENIED});
        AppRun.run(100);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        AppRun.click(activity, R.id.buttonVideoCall);
        request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        AppRun.run(100);
        assertTrue(AppRun.screen(activity) instanceof CallingFragment);
        AppConstants.dataUrl = "http://127.0.0.1:1/snt/data.json";
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof VideoChatFragment));
        AppRun.click(activity, R.id.imageViewAudioChatEndCall);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
    }
}
