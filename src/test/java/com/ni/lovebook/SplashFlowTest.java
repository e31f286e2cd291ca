/*
 * Robolectric tests of the launch flow: splash screen, agreement dialog, permission requests and
 * routing to the ad, scan or licensed screen. They also check how BindingManager hands error
 * replies to its callback. Each test starts the manifest's launcher, drives the main looper with
 * until() so timers and Retrofit callbacks run, and reads the next started activity from the
 * shadow application. The server on port 8765 is replaced by other data or a failing HttpServer
 * when a test needs other replies. Preferences set in a test carry over to its later launches.
 */
package com.ni.lovebook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ni.lovebook.activity.AdActivity;
import com.ni.lovebook.activity.ScanActivity;
import com.ni.lovebook.activity.SplashActivity;
import com.ni.lovebook.activity.StatmentActivity;
import com.ni.lovebook.activity.VTBRU3dActivity;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.SharedPrefsUtil;
import com.sun.net.httpserver.HttpServer;

import bindingserver.BindingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    /**
     * The permissions the splash is expected to request; granting them beforehand skips the
     * request.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private BindingServer server;

    @Before
    public void setUp() throws Exception {
        server = BindingServer.start(8765, "stubs/bindingserver/binding-server.json");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the manifest's launcher activity. */
    private Activity launch() throws Exception {
        // Read from the manifest, so the test runs whatever activity is declared as launcher.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** Drives the main looper, its clock stepMs a step, until c holds (about 5 s real time at most). */
    private static void until(long stepMs, BooleanSupplier c) throws InterruptedException {
        // With stepMs 0 the clock stays put, so only due tasks run and delayed timers stay
        // pending. With 100 ms steps, 250 rounds cover 25 s of looper time.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(20);
        }
    }

    private Intent nextStarted() throws InterruptedException {
        // One-element array because the lambda cannot assign a local. getNextStartedActivity also
        // removes the intent it returns.
        Intent[] next = new Intent[1];
        until(100, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String cls(Intent i) {
        // Null-safe, so a missing start fails as a comparison with null rather than an exception.
        return i == null ? null : i.getComponent().getClassName();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private void agreedAndGranted() {
        // With the agreement stored and permissions granted, the splash skips both and goes
        // straight to routing.
        SharedPrefsUtil.setAgreement(app, true);
        shadowOf(app).grantPermissions(PERMS);
    }

    @Test
    public void launcherShowsSplashThenAgreementOnFirstRun() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof SplashActivity);
        assertNotNull(a.findViewById(R.id.image));
        // The splash is expected to hide the navigation bar through the decor view's system UI
        // flags.
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertNotNull(dialog().findViewById(R.id.tv_xieyi));
    }

    @Test
    public void agreementCancelFinishesConfirmStoresAndAsksPermissions() throws Exception {
        Activity a = launch();
        // Cancel finishes the splash and stores nothing, so the next launch shows the dialog
        // again.
        dialog().findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
        assertFalse(SharedPrefsUtil.getAgreement(app));

        a = launch();
        dialog().findViewById(R.id.confirm).performClick();
        assertTrue(SharedPrefsUtil.getAgreement(app));
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Confirm stores the agreement and asks for all three permissions in one request.
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(Arrays.asList(PERMS)));
    }

    @Test
    public void xieyiOpensStatementPage() throws Exception {
        launch();
        Dialog d = dialog();
        d.findViewById(R.id.tv_xieyi).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(StatmentActivity.class.getName(), cls(i));
        Activity s = Robolectric.buildActivity(StatmentActivity.class, i).setup().get();
        // The statement page's content is a WebView that must load the URL the dialog's web view
        // loaded.
        View page = ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadedUrl(),
                shadowOf((WebView) page).getLastLoadedUrl());
    }

    @Test
    public void routingAfterPermissions() throws Exception {
        agreedAndGranted();
        launch();
        // Without an auth flag and licence, routing goes to the scan screen.
        assertEquals(ScanActivity.class.getName(), cls(nextStarted()));

        SharedPrefsUtil.setAppAuthFlag(app, true);
        SharedPrefsUtil.setLicense(app, "stored");
        launch();
        // With the auth flag and a stored licence, the licensed screen is chosen, even when the
        // server gives no reply.
        assertEquals(VTBRU3dActivity.class.getName(), cls(nextStarted()));

        server.stop();
        // Null keeps tearDown from stopping this server a second time.
        server = null;
        launch();
        assertEquals(VTBRU3dActivity.class.getName(), cls(nextStarted()));

        HttpServer failing = failingServer(); // an error reply routes on as no reply does
        try {
            launch();
            assertEquals(VTBRU3dActivity.class.getName(), cls(nextStarted()));
        } finally {
            failing.stop(0);
        }
    }

    /** Answers every request with HTTP 500, on the app's port. */
    private static HttpServer failingServer() throws Exception {
        // Binds the loopback port the binding server used, so that server must be stopped first.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        failing.createContext("/", ex -> {
            // Length -1 sends the status with no body, so Retrofit gets an error response without
            // a Message.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        return failing;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adFromServerIsShownThenScan() throws Exception {
        // A real 8x8 PNG gives the ad screen a decodable file behind its file URI.
        File png = File.createTempFile("advert", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File data = File.createTempFile("binding", ".json");
        // One ad lasting 2 s; the server is restarted on this data.
        Files.write(data.toPath(), ("{\"ads\":[{\"image_url\":\"" + png.toURI() + "\",\"duration\":2}]}").getBytes("UTF-8"));
        server.stop();
        server = BindingServer.start(8765, data.getPath());
        agreedAndGranted();
        launch();
        Intent i = nextStarted();
        assertEquals(AdActivity.class.getName(), cls(i));
        // The ads reach AdActivity as a serializable extra, which adBean allows by implementing
        // Serializable.
        List<BindingManager.adBean> ads = (List<BindingManager.adBean>) i.getSerializableExtra("ADVERT_VO");
        assertEquals(png.toURI().toString(), ads.get(0).getImage_url());

        Activity ad = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        ImageView image = (ImageView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // Steps of 0 ms keep the clock still, so the image loads while the 2 s display time has
        // not run out, and no next activity may start yet.
        until(0, () -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNull(shadowOf(app).getNextStartedActivity());
        // nextStarted moves the clock 100 ms a step, so the 2 s run out, the scan screen starts
        // and the ad screen finishes.
        assertEquals(ScanActivity.class.getName(), cls(nextStarted()));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void refusedPermissionsShowDialogWhoseOkOpensSettings() throws Exception {
        SharedPrefsUtil.setAgreement(app, true);
        Activity a = launch();
        shadowOf(app).clearNextStartedActivities(); // the system's permission request
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Denies every requested permission and passes that straight to the activity's result
        // handler.
        int[] denied = new int[req.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        shadowOf(getMainLooper()).idle();
        // OK in the refusal dialog opens this app's details page in system settings, and the scan
        // screen follows.
        dialog().findViewById(R.id.tv_ok).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(ScanActivity.class.getName(), cls(nextStarted()));
    }

    @Test
    public void errorRepliesReachTheCallback() throws Exception {
        List<Response<BindingManager.Message<BindingManager.UDeviceidBean>>> got = new ArrayList<>();
        Callback<BindingManager.Message<BindingManager.UDeviceidBean>> cb = new Callback<BindingManager.Message<BindingManager.UDeviceidBean>>() {
            @Override
            public void onResponse(Call<BindingManager.Message<BindingManager.UDeviceidBean>> call,
                                   Response<BindingManager.Message<BindingManager.UDeviceidBean>> r) {
                got.add(r);
            }

            @Override
            public void onFailure(Call<BindingManager.Message<BindingManager.UDeviceidBean>> call, Throwable t) {
            }
        };
        // Callbacks arrive through BindingManager's main-thread executor, so until() must idle the
        // looper for got to fill.
        BindingManager.getInstance().regist(app, "NOPE42", cb);
        until(0, () -> got.size() == 1);
        // A refusal still comes to onResponse with its status in the body: code 1001 and the
        // server's message.
        assertEquals("1001", got.get(0).body().getCode());
        assertEquals("二维码无效", got.get(0).body().getMsg());

        // The stand-in only answers HTTP 200; an HTTP error status comes from a failing server in its place.
        server.stop();
        server = null;
        HttpServer failing = failingServer();
        try {
            BindingManager.getInstance().regist(app, "ABC123", cb);
            until(0, () -> got.size() == 2);
            // Retrofit gives an HTTP 500 to onResponse with a null body. onFailure adds nothing,
            // so a transport error would leave got short and make get(1) throw.
            assertEquals(500, got.get(1).code());
            assertNull(got.get(1).body());
        } finally {
            // Frees port 8765 even when an assertion fails.
            failing.stop(0);
        }
    }
}
