/*
 * Robolectric tests of the scan screen against a local binding server on port 8765. Each test
 * builds ScanActivity and feeds it QR codes, either as synthetic camera preview frames or as a
 * gallery result. It then checks what the server registered, what SharedPrefsUtil stored and which
 * message dialog appears. Replies come back through the main looper, so checks poll with waitFor,
 * which idles that looper between sleeps. A showing message pauses scanning, so tests call after4s
 * before scanning again.
 */
package com.ni.lovebook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ni.lovebook.activity.ScanActivity;
import com.ni.lovebook.utils.SharedPrefsUtil;

import bindingserver.BindingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private BindingServer server;
    private ScanActivity a;
    private ActivityController<ScanActivity> ctl;

    @Before
    public void setUp() throws Exception {
        // Serves replies from the stub JSON on port 8765, where the app's requests are expected to
        // arrive.
        server = BindingServer.start(8765, "stubs/bindingserver/binding-server.json");
        // Granted up front so no permission request interrupts the activity's setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // ShadowCamera then reports one back-facing camera with id 0, so there is a camera to
        // open.
        ShadowCamera.addCameraInfo(0, info);
        // The prompt sounds play as 0.5 s clips.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void start() {
        // setup() runs the activity through create, start and resume. The surface change then
        // gives the capture code a 640x480 surface, the size scan() builds frames for.
        ctl = Robolectric.buildActivity(ScanActivity.class).setup();
        a = ctl.get();
        ((ShadowSurfaceView) Shadow.extract(a.findViewById(R.id.surfaceView))).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
    }

    private static BitMatrix qr(String text) throws Exception {
        // One 300x300 matrix, quiet zone included, serves both the camera frame and the gallery
        // image.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
    }

    /** Shows a QR of text to the camera, as a 640x480 NV21 frame. */
    private void scan(String text) throws Exception {
        BitMatrix m = qr(text);
        // NV21 is a full luma plane plus a half-size chroma plane: 307200 + 153600 = 460800 bytes.
        // The 128 fill leaves the chroma neutral, and the loop rewrites only luma.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Centres the code: (640-300)/2 = 170 and (480-300)/2 = 90, so i = 90*640+170 = 57770
            // maps to module (0,0).
            int x = i % 640 - 170, y = i / 640 - 90;
            // Dark modules get luma 16 and the rest 235, the black and white levels of video-range
            // luma.
            f[i] = (byte) (x >= 0 && x < 300 && y >= 0 && y < 300 && m.get(x, y) ? 16 : 235);
        }
        // Reaches the private camera inside the activity's capture helper and delivers the frame
        // as if the preview had produced it.
        shadowOf((Camera) field(field(a, "mCaptureHelper"), "camera")).invokePreviewCallback(f);
    }

    /** Picks a PNG from the gallery: a QR of text, or a blank image when text is null. */
    private void pick(String text) throws Exception {
        // The photo icon is expected to start a pick of any image type with request code 666.
        a.findViewById(R.id.iv_photo).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(666, r.requestCode);
        // Opaque white pixels; index y*300+x, so i%300 and i/300 give back the module column and
        // row.
        int[] px = new int[300 * 300];
        Arrays.fill(px, 0xFFFFFFFF);
        if (text != null) {
            BitMatrix m = qr(text);
            for (int i = 0; i < px.length; i++) if (m.get(i % 300, i / 300)) px[i] = 0xFF000000;
        }
        File file = new File(a.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries only the file URI, so the PNG has to exist on disk before this call.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean waitFor(BooleanSupplier c) throws InterruptedException {
        // At most 150 rounds of 20 ms, about 3 s. The sleeps let network threads post their
        // callbacks, and the idle then runs them.
        for (int i = 0; i < 150 && !c.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return c.getAsBoolean();
    }

    private static String shownMessage() throws InterruptedException {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.licensedescrib)).getText().toString();
    }

    private static void after4s() {
        // Moves the looper clock 4 s with no real wait; the message dialog is expected to have
        // closed by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraScanRegistersStoresAndShowsLicenceRefusal() throws Exception {
        start();
        // Only the code query value should reach the server, so ABC123 is registered and gets a
        // device id.
        scan("http://x/?code=ABC123");
        String msg = shownMessage();
        String device = server.getDeviceIdOfCode("ABC123");
        assertNotNull(device);
        assertEquals(device, SharedPrefsUtil.getUDeviceid(a));
        assertEquals("ABC123", SharedPrefsUtil.getRegistQRCod(a));
        assertTrue(msg, msg.contains("ABC123"));
        // Registration alone grants no licence: the flag stays false and the stored licence stays
        // empty.
        assertFalse(SharedPrefsUtil.getAppAuthFlag(a));
        assertEquals("", SharedPrefsUtil.getLicense(a));
        // While the message shows, a new code is not sent, so XYZ789 stays unregistered for the
        // whole wait.
        scan("http://x/?code=XYZ789");
        assertFalse(waitFor(() -> server.getDeviceIdOfCode("XYZ789") != null));
        after4s();
        scan("http://x/?code=XYZ789");
        assertTrue(waitFor(() -> server.getDeviceIdOfCode("XYZ789") != null));
    }

    @Test
    public void authErrorsShowMessageAndEmptyResultIsIgnored() throws Exception {
        start();
        scan("http://x/?code=NOPE");
        assertEquals("二维码无效", shownMessage());
        after4s();
        // Trailing '=' leaves no empty code: the text before it is sent, and refused.
        scan("http://x/?code=");
        assertEquals("二维码无效", shownMessage());
        after4s();
        // A blank image holds no code, so no dialog may appear.
        pick(null);
        assertFalse(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        server.stop();
        // With the server stopped the request fails: a non-empty message shows and no device id is
        // stored.
        scan("http://x/?code=ABC123");
        String msg = shownMessage();
        assertFalse(msg.isEmpty());
        assertEquals("", SharedPrefsUtil.getUDeviceid(a));

        after4s();
        scan("http://x/?code=ABC123"); // the failure lands after the screen is gone
        ctl.pause().stop().destroy();
        TextView title = (TextView) field(a, "title");
        // Clearing the title means that new text can only come from the late failure callback,
        // which must run after destroy without crashing.
        title.setText("");
        assertTrue(waitFor(() -> title.length() > 0));
    }

    @Test
    public void offlineScanRegistersNothingAndScanningGoesOn() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the scan should send nothing and create no dialog at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        scan("http://x/?code=ABC123");
        assertFalse(waitFor(() -> server.getDeviceIdOfCode("ABC123") != null));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(cm).setActiveNetworkInfo(online);
        scan("http://x/?code=ABC123");
        assertTrue(waitFor(() -> server.getDeviceIdOfCode("ABC123") != null));
    }

    @Test
    public void galleryImageRegistersAndBackExits() throws Exception {
        start();
        pick("http://x/?code=LB2024");
        assertTrue(waitFor(() -> server.getDeviceIdOfCode("LB2024") != null));
        a.onBackPressed();
        // Back is expected to end the process, as AppManager.AppExit does with killProcess;
        // ShadowProcess only records the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
