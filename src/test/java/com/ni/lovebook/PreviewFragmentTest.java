/*
 * Tests the reading screen's PreviewFragment inside VTBRU3dActivity, with a BindingServer on port
 * 8765 serving the stub catalogue. The tests call the activity's SDK callbacks and click the
 * fragment's views. They then check the views' texts, what the server recorded (book pushes,
 * priority book, device codes) and VTAudioCtrl's play log. Two kinds of waiting appear: idle moves
 * the main looper's virtual clock, while loop and until run tasks due now between real 20 ms
 * sleeps, so replies from other threads can land.
 */
package com.ni.lovebook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ni.lovebook.activity.VTBRU3dActivity;
import com.ni.lovebook.constant.SysAudioConstant;
import com.ni.lovebook.dialog.*;
import com.ni.lovebook.fragment.PreviewFragment;
import com.ni.lovebook.utils.*;
import com.visiontalk.basesdk.VTBaseSDKManager;
import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;
import com.visiontalk.vtbrsdk.VTBRSDKManager;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;
import com.visiontalk.vtbrsdk.audio.base.PageAudio;
import com.sun.net.httpserver.HttpServer;

import bindingserver.BindingServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import retrofit2.*;

/** The reading screen's preview, begun behind the refused licence at onInitSuccess. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {
    private static final String DATA = "stubs/bindingserver/binding-server.json";
    private BindingServer server;
    private VTBRU3dActivity a;
    private PreviewFragment f;
    private ActivityController<VTBRU3dActivity> ctl;

    @Before
    public void setUp() throws Exception {
        server = BindingServer.start(8765, DATA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ctl = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        a = ctl.get();
        // The fragment is found by its class's simple name as tag; a different tag leaves f null
        // and each test fails at its first view lookup.
        f = (PreviewFragment) a.getSupportFragmentManager().findFragmentByTag(PreviewFragment.class.getSimpleName());
        List<String> log = VTAudioCtrl.getInstance().getPlayLog();
        // The log size is taken before onInitSuccess so that only a welcome entry added after it,
        // at index n or later, ends the wait.
        int n = log.size();
        a.onInitSuccess(); // enters once the update check answers: the welcome audio plays
        until(() -> log.lastIndexOf("sys " + Arrays.toString(SysAudioConstant.WELCOME_AUDIOS1)) >= n);
        idle(600); // the fragment's first replay (400 ms) and the overlay's first fade
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recognisedBookIsShownStoredAndOffersSimilarBooks() throws Exception {
        View more = v(R.id.tv_more);
        a.onRecognizeSuccess(book(1003));
        // The title is cut: "The Very Hungry Caterpillar" shows as its first ten characters
        // followed by "...".
        assertEquals("书名：The Very H...", text(R.id.tv_book_name));
        assertEquals("作者：Eric Carle", text(R.id.tv_author));
        assertEquals("出版社：Philomel Books", text(R.id.tv_publisher));
        until(() -> more.getVisibility() == View.VISIBLE);
        // Exactly one push reaches the server for this device's open id, and it carries the
        // recognised book's id.
        List<BindingServer.BookPush> pushes = server.getBookPushes(null, openId());
        assertEquals(1, pushes.size());
        assertTrue(pushes.get(0).info.contains("\"bookId\":1003"));

        // Hiding it first means a later VISIBLE could only come from a new similar-books answer.
        more.setVisibility(View.INVISIBLE); // a repeat asks for no upload and no similar books
        a.onRecognizeSuccess(book(1003));
        VTBRBookDataModel noInfo = book(1001);
        noInfo.bookInfo = null; // ignored, as is no model at all
        a.onRecognizeSuccess(noInfo);
        f.notifyRecognizeResult(null);
        // The condition never holds, so this runs all 25 turns (at least 500 ms real) and lets any
        // stray reply land before the checks.
        loop(25, () -> false);
        assertEquals(View.INVISIBLE, more.getVisibility());
        assertEquals(1, server.getBookPushes().size());
        assertEquals("书名：The Very H...", text(R.id.tv_book_name));

        more.setVisibility(View.VISIBLE);
        a.onRecognizeSuccess(book(2001)); // its own base: no similar books
        until(() -> more.getVisibility() == View.INVISIBLE);
        assertEquals("书名：猜猜我有多爱你", text(R.id.tv_book_name));
        // The new book adds a second push, so pushes are sent for each distinct book and not for
        // repeats.
        assertEquals(2, server.getBookPushes().size());
    }

    @Test
    public void pickingASimilarBookMakesItPriorityAndReRecognises() throws Exception {
        a.onRecognizeSuccess(book(1003));
        until(() -> v(R.id.tv_more).getVisibility() == View.VISIBLE);
        VTBRSDKManager sdk = VTBRSDKManager.getInstance();
        // Taken before any pick, so the later +1 counts only the re-recognition the pick causes.
        int reCount = sdk.getReRecognizeCount();

        RecyclerView rv = openSimilar();
        // Book 1003 has three similar books; position 2 is the book already shown.
        assertEquals(3, rv.getAdapter().getItemCount());
        item(rv, 2, "The Very Hungry Caterpillar").performClick(); // the one shown: only closes
        idle(100);
        assertNull(shown(SimilarBooksDialog.class));
        assertNull(server.getPriorityBook(openId()));

        idle(600);
        item(openSimilar(), 0, "好饿的毛毛虫").performClick();
        until(() -> shown(SimilarBooksDialog.class) == null);
        // The pick is sent to the server as the device's priority book, and the fragment shows it
        // and re-recognises as that book.
        assertEquals(Integer.valueOf(1001), server.getPriorityBook(openId()));
        assertEquals("书名：好饿的毛毛虫", text(R.id.tv_book_name));
        assertEquals(1001, sdk.getRecognizeImplBookId());
        assertEquals(reCount + 1, sdk.getReRecognizeCount());

        idle(600);
        item(openSimilar(), 1, "好饿的毛毛虫（精装版）").performClick();
        shown(SimilarBooksDialog.class).getDialog().findViewById(R.id.iv_close).performClick(); // closed before the reply
        // Runs the dismissal now so the dialog is gone before the reply is awaited.
        f.getChildFragmentManager().executePendingTransactions();
        // The pick still takes effect after the dialog closed ahead of the server's reply.
        until(() -> sdk.getRecognizeImplBookId() == 1002);
        assertEquals(Integer.valueOf(1002), server.getPriorityBook(openId()));
    }

    @Test
    public void repliesAndDelaysLandingAfterLeavingAreDropped() throws Exception {
        // Frees port 8765 for a hand-made server whose replies fail.
        server.stop();
        AtomicBoolean asked = new AtomicBoolean();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        failing.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("book/base")) {
                // A base id other than the book's own, so the fragment goes on to ask for similar
                // books.
                byte[] b = "{\"code\":\"0\",\"data\":{\"baseBookId\":100}}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } else if (ex.getRequestURI().getPath().endsWith("book/similar")) {
                asked.set(true);
                try {
                    // Holds the similar-books request open long enough for the activity to be
                    // destroyed while it is still pending.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ex.close(); // anything else gets no reply: the request fails
        });
        failing.start();
        try {
            a.onRecognizeSuccess(book(1003));
            until(asked::get);
            v(R.id.tv_replay).performClick(); // replays 300 ms on
            // The activity goes away with the similar-books request and the 300 ms replay both
            // pending. The test has no assertions and passes when their late arrival throws
            // nothing.
            ctl.pause().stop().destroy();
            loop(40, () -> false); // the similar books' failure lands
            idle(300);
        } finally {
            // A delay of 0 frees the port at once for the next test's server.
            failing.stop(0);
        }
    }

    @Test
    public void playPausesResumesReplaysAndShowsDownloadProgress() throws Exception {
        List<String> log = VTAudioCtrl.getInstance().getPlayLog();
        VTAudioCtrl.getInstance().playPageAudio(new PageAudio("p1")); // arms tv_play (-2, 3)
        v(R.id.tv_play).performClick();
        // The pause has not happened 250 ms after the click but has by 350 ms, so it comes after a
        // short delay.
        idle(250);
        assertNotEquals("pause", last(log));
        idle(100);
        assertEquals("pause", last(log));
        assertEquals(a.getString(R.string.play_pouse), text(R.id.tv_play));

        idle(600);
        v(R.id.tv_play).performClick();
        // Unlike the pause, resume is logged at once on the click.
        assertEquals("resume", last(log));
        assertEquals(a.getString(R.string.pouse), text(R.id.tv_play));

        v(R.id.tv_replay).performClick();
        idle(350);
        assertEquals("replay p1", last(log)); // the replay disarms the button;
        f.notifyUIChange(1, -2);               // -2 with another value does not re-arm it
        idle(600);
        v(R.id.tv_play).performClick();
        idle(350);
        // After the replay, the play button no longer pauses.
        assertNotEquals("pause", last(log));

        View panel = v(R.id.ll_download_state);
        // At 50 the panel shows with that progress; at 100 it goes GONE.
        a.onResDownloadProgress(50);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(50, ((ProgressBar) v(R.id.pb_download_progress)).getProgress());
        a.onResDownloadProgress(100);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void readRecordQrCarriesTheRecordAddress() throws Exception {
        // Both callbacks are empty because the test waits on the server's record of the code.
        BindingManager.getInstance().regist(a, "ABC123", new Callback() {
            public void onResponse(Call c, Response r) {}

            public void onFailure(Call c, Throwable t) {}
        });
        until(() -> server.getDeviceIdOfCode("ABC123") != null);
        // Stores the device id the server gave for ABC123 so the fragment's lookup is made as that
        // device.
        SharedPrefsUtil.setUDeviceid(a, server.getDeviceIdOfCode("ABC123"));
        v(R.id.tv_read_recode).performClick(); // no stored code: asked of the server first
        until(() -> shown(ReadRecordDialog.class) != null);
        // idleFor(0) runs only the tasks already due, without moving the clock.
        idle(0);
        assertEquals(address("ABC123"), decode());
        shown(ReadRecordDialog.class).dismiss();

        idle(600);
        // With a code now stored the server is not asked, so 100 ms of looper time is enough.
        SharedPrefsUtil.setRegistQRCode(a, "XYZ789");
        v(R.id.tv_read_recode).performClick();
        idle(100);
        assertEquals(address("XYZ789"), decode());
        TextView code = shown(ReadRecordDialog.class).getDialog().findViewById(R.id.code);
        assertEquals("XYZ789", code.getText().toString());
    }

    @Test
    public void doubleTapLightensTheOverlayWhichDimsAgainAfterABook() throws Exception {
        View overlay = a.findViewById(R.id.translate);
        a.onRecognizeSuccess(book(1001));
        doubleTap();
        idle(5000 + 3100);
        // 8.1 s after the first double tap the overlay is back at alpha 229.
        assertEquals(229, overlay.getBackground().getAlpha());

        doubleTap();
        idle(600);
        // A second tap lightens it fully within 600 ms; it stays at 0 through 4.9 s and is back at
        // 229 by 8.1 s.
        assertEquals(0, overlay.getBackground().getAlpha());
        idle(4300);
        assertEquals(0, overlay.getBackground().getAlpha());
        idle(3200);
        assertEquals(229, overlay.getBackground().getAlpha());
    }

    private void doubleTap() {
        // Two clicks in the same looper turn count as a double tap.
        v(R.id.view).performClick();
        v(R.id.view).performClick();
    }

    private View v(int id) {
        return f.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private static String openId() {
        return VTBaseSDKManager.getInstance().getOpenID();
    }

    private static String last(List<String> log) {
        return log.get(log.size() - 1);
    }

    private static String address(String code) {
        // The record address is built from the open id, the device id and the registration code.
        return "http://qrcode-host.example/wxh5/#/qrcode?openId=" + openId() + "&deviceid="
                + VTBaseSDKManager.getInstance().getDeviceID() + "&qrcode=" + code;
    }

    /** A recognised page of a catalogue book, as the SDK reports it. */
    private static VTBRBookDataModel book(int id) throws Exception {
        // pageNum is 1; bookInfo stays null when the id is not in the catalogue's books array.
        VTBRBookDataModel m = new VTBRBookDataModel();
        m.bookId = id;
        m.pageNum = 1;
        // Reads the stub JSON again on each call; if ids repeat, the last matching entry wins.
        for (JsonElement e : JsonParser.parseString(Files.readString(Paths.get(DATA))).getAsJsonObject().getAsJsonArray("books")) {
            BindingServer.Book b = new Gson().fromJson(e, BindingServer.Book.class);
            if (b.bookId == id) m.bookInfo = new VTBRBookDataModel.BookInfo(id, b.name, b.isbn,
                    b.publisher, b.author, b.description, b.thumbnailUrl);
        }
        return m;
    }

    /** The dialog of that class the fragment shows, or null. */
    private DialogFragment shown(Class<?> c) {
        // The dialogs are child fragments of the preview fragment, so only its child manager lists
        // them.
        for (Fragment x : f.getChildFragmentManager().getFragments()) {
            if (c.isInstance(x)) return (DialogFragment) x;
        }
        return null;
    }

    private RecyclerView openSimilar() {
        v(R.id.tv_more).performClick();
        idle(100);
        // Throws if the similar-books dialog did not show within the 100 ms.
        return shown(SimilarBooksDialog.class).getDialog().findViewById(R.id.rv_list);
    }

    private static View item(RecyclerView rv, int pos, String name) {
        // Null, and so a throw, if that row has not been laid out; all three rows are expected to
        // be bound.
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        assertEquals(name, ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        return item;
    }

    /** The record dialog's QR read with ZXing (its light modules are transparent white). */
    private String decode() throws Exception {
        ImageView iv = shown(ReadRecordDialog.class).getDialog().findViewById(R.id.iv_readRecord_qrCode);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Pixels under half opacity become opaque white, so light modules read as light
            // whatever their colour channels hold.
            if (Color.alpha(px[i]) < 128) px[i] = Color.WHITE;
        }
        // ZXing throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static void idle(long ms) {
        // Moves the virtual clock forward and runs every task falling due within that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void until(BooleanSupplier c) throws InterruptedException {
        // 250 turns of at least 20 ms each give replies about five seconds of real time or more.
        assertTrue(loop(250, c));
    }

    /** Loops the main looper (server replies come on OkHttp threads) until c holds or n turns pass. */
    private static boolean loop(int n, BooleanSupplier c) throws InterruptedException {
        // c is checked before each turn, and its final value is returned whether or not the turns
        // ran out.
        for (int i = 0; i < n && !c.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return c.getAsBoolean();
    }
}
