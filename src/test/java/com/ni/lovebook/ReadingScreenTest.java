/*
 * Tests VTBRU3dActivity's startup and reading behaviour against a BindingServer on port 8765.
 * setUp gives ShadowCamera a camera 0 and closes the SDK's camera, since VTBRSDKManager is one
 * instance shared by all tests. Tests open the activity and feed the preview surface's callbacks
 * by hand. They then call onInitSuccess and the recognition callbacks and check the SDK's state,
 * the play log and log lines by tag. until waits up to 20 s of real time, running the main looper
 * between sleeps, because server replies come from other threads.
 */
package com.ni.lovebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import bindingserver.BindingServer;

import com.ni.lovebook.activity.BRMainU3dActivity;
import com.ni.lovebook.activity.VTBRU3dActivity;
import com.ni.lovebook.camera.CameraPreview;
import com.ni.lovebook.constant.SysAudioConstant;
import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;
import com.visiontalk.vtbrsdk.VTBRSDKManager;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The reading screen: update check, logout, phone calls, face and drawer, from behind the (refused) licence. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreenTest {
    /**
     * The play-log entry expected when the first welcome audios play.
     */
    private static final String WELCOME = "sys " + Arrays.toString(SysAudioConstant.WELCOME_AUDIOS1);
    private final VTBRSDKManager sdk = VTBRSDKManager.getInstance();
    private BindingServer server;
    private ActivityController<VTBRU3dActivity> ctl;
    private VTBRU3dActivity act;

    @Before
    public void setUp() throws Exception {
        server = BindingServer.start(8765, "stubs/bindingserver/binding-server.json");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        sdk.closeCamera();
    }

    @After
    public void tearDown() {
        // ctl is null when a test never opened the activity.
        if (ctl != null) ctl.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void startEntersBehindLicence() throws Exception {
        // Counted before opening, to show that starting alone plays no welcome.
        int welcomes = count(WELCOME);
        open();
        surface(true);
        // At start, init is refused with code 4003, the camera stays closed and no welcome plays;
        // onInitSuccess then stands in for a granted licence.
        assertTrue(logs("BRBaseActivity", "<onInitFail> code=4003"));
        assertFalse(sdk.isCameraOpened());
        assertEquals(welcomes, count(WELCOME));
        act.onInitSuccess();
        until(sdk::isCameraOpened);
        assertTrue(sdk.isRecognizing());
        assertEquals(welcomes + 1, count(WELCOME));
        // With no newer version reported, the update panel stays hidden.
        assertEquals(View.GONE, act.findViewById(R.id.ll_app_update).getVisibility());
    }

    @Test
    public void startNeedsSurfaceAndStartThenRetriesEnd() throws Exception {
        open();
        int welcomes = count(WELCOME);
        act.onInitSuccess();
        until(() -> count(WELCOME) > welcomes);
        // Entering alone does not open the camera; it opens only once the surface exists and
        // closes when the surface is destroyed.
        assertFalse(sdk.isCameraOpened());
        surface(true);
        assertTrue(sdk.isCameraOpened());
        surface(false);
        assertFalse(sdk.isCameraOpened());

        server.stop(); // server down -> enter
        reopen();
        act.onInitSuccess();
        until(sdk::isCameraOpened);

        // a newer version whose apk is missing: each failed download checks again, 6 checks at most
        server("{\"latestVersionCode\":2,\"apk\":\"missing.apk\"}");
        reopen();
        String failed = "sys " + SysAudioConstant.SYS_STARTUP_UPDATE_DOWNLOADFAILED;
        int failures = count(failed);
        act.onInitSuccess();
        // Six failed downloads, each followed by another check.
        until(() -> count(failed) == failures + 6);
        // About two more seconds of turns show that no seventh failure comes.
        for (int i = 0; i < 100; i++, Thread.sleep(20)) idle();
        assertEquals(failures + 6, count(failed));
        until(sdk::isCameraOpened); // the 7th check enters
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // latestVersionCode 2 counts as newer than the installed app, so onInitSuccess downloads
        // instead of entering.
        server("{\"latestVersionCode\":2,\"apk\":\"update.apk\"}");
        open();
        surface(true);
        act.onInitSuccess();
        // The activity finishes once the install is handed off.
        until(act::isFinishing);
        File apk = new File(act.getFilesDir(), "update.apk");
        // The download lands in the app's files dir under the apk's name, byte for byte equal to
        // the stub file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/bindingserver/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(View.VISIBLE, act.findViewById(R.id.ll_app_update).getVisibility());
        assertEquals(100, ((android.widget.ProgressBar) act.findViewById(R.id.progressBar)).getProgress());
        assertTrue(VTAudioCtrl.getInstance().getPlayLog().contains("sys " + SysAudioConstant.SYS_STARTUP_UPDATE_START));
        assertFalse(sdk.isCameraOpened());
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is passed as a content URI through the app's FileProvider authority.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ni.lovebook.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void ringingStopsAudioAndHangingUpReRecognises() throws Exception {
        enter();
        TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        // Face changes show up as "Unity" log entries; ringing adds two, one of them
        // ChangeFace(2).
        int faces = ShadowLog.getLogsForTag("Unity").size();
        int plays = log();
        int again = sdk.getReRecognizeCount();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList("stop"), since(plays));
        assertEquals(faces + 2, ShadowLog.getLogsForTag("Unity").size());
        assertTrue(logs("Unity", "Canvas.ChangeFace(2)"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle after ringing re-recognises once; a second IDLE with no call in between adds
        // nothing.
        assertEquals(again + 1, sdk.getReRecognizeCount());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(again + 1, sdk.getReRecognizeCount());
    }

    @Test
    public void logoutShowsDialogAndContinueAsksLicence() throws Exception {
        enter();
        // Failure code 1001 shows no dialog; 1002 shows the logout dialog, stops the audio and
        // stops recognition.
        act.onRecognizeFail(1001, 0, "");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        int plays = log();
        act.onRecognizeFail(1002, 0, "");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("stop", "sys " + SysAudioConstant.SYS_LOGOUT_TIPS), since(plays));
        assertFalse(sdk.isRecognizing());
        act.onRecognizeFail(1002, 0, "");
        idle();
        // Cleared so the 4003 line below can only come from the continue click.
        ShadowLog.clear();
        dialog.findViewById(R.id.btn_continue_read).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(logs("BRBaseActivity", "<onInitFail> code=4003"));
    }

    @Test
    public void faceAndDrawer() throws Exception {
        enter();
        // changeUI(int, int) is private and reached by reflection.
        Method changeUI = BRMainU3dActivity.class.getDeclaredMethod("changeUI", int.class, int.class);
        changeUI.setAccessible(true);
        int faces = ShadowLog.getLogsForTag("Unity").size();
        // A new type and index logs two Unity lines. The same index with type 5 logs nothing, and
        // a new type with the same index 1 logs one line.
        changeUI.invoke(act, 5, 1);
        assertEquals(faces + 2, ShadowLog.getLogsForTag("Unity").size());
        changeUI.invoke(act, 5, 2); // same index: nothing
        changeUI.invoke(act, 7, 1); // same type: the index only
        assertEquals(faces + 3, ShadowLog.getLogsForTag("Unity").size());
        assertTrue(logs("Unity", "Canvas.ChangeFace(7)"));

        // A model with only a book id is treated as a cover, and it arms the cover tip.
        VTBRBookDataModel cover = new VTBRBookDataModel();
        cover.bookId = 1001;
        act.onRecognizeSuccess(cover);
        idle();
        String tip = "sys " + SysAudioConstant.SYS_COVER_TIPS;
        DrawerLayout drawer = act.findViewById(R.id.vt_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        int tips = count(tip);
        // While the drawer is open, 25 s pass without a cover tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(tips, count(tip));
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        // Closing the drawer locks it closed and plays the cover tip once.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(tips + 1, count(tip));
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // Opening it in code still works while it is locked, and the open unlocks it.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    private void open() {
        ctl = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        act = ctl.get();
        idle();
    }

    private void reopen() {
        // Destroying the surface first closes the camera before the old activity is torn down.
        surface(false);
        ctl.pause().stop().destroy();
        open();
        surface(true);
    }

    private void enter() throws Exception {
        open();
        surface(true);
        act.onInitSuccess();
        until(sdk::isCameraOpened);
    }

    /** Creates or destroys the preview surface through the holder's callbacks. */
    private void surface(boolean created) {
        // Robolectric never makes a real surface, so every registered callback is called directly.
        CameraPreview preview = act.findViewById(R.id.sv_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            if (created) cb.surfaceCreated(holder);
            else cb.surfaceDestroyed(holder);
        }
    }

    private void server(String json) throws Exception {
        server.stop();
        File data = File.createTempFile("binding", ".json");
        data.deleteOnExit();
        // Puts empty codes, ads and books arrays after each "{". For example
        // {"latestVersionCode":2,...} becomes
        // {"codes":[],"ads":[],"books":[],"latestVersionCode":2,...}.
        Files.write(data.toPath(), json.replace("{", "{\"codes\":[],\"ads\":[],\"books\":[],").getBytes("UTF-8"));
        server = BindingServer.start(8765, data.getPath());
    }

    private static int log() {
        return VTAudioCtrl.getInstance().getPlayLog().size();
    }

    private static List<String> since(int from) {
        // A copy, so entries logged later don't change the list under comparison.
        return new ArrayList<>(VTAudioCtrl.getInstance().getPlayLog().subList(from, log()));
    }

    private static int count(String what) {
        return (int) VTAudioCtrl.getInstance().getPlayLog().stream().filter(what::equals).count();
    }

    private static boolean logs(String tag, String text) {
        // Matches messages that contain the text, not only whole messages.
        return ShadowLog.getLogs().stream().anyMatch(l -> tag.equals(l.tag) && l.msg.contains(text));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20 s of real time; the assertion then fails if done still does not hold.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
