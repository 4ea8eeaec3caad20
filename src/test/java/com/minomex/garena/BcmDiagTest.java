/*
 * Tests BcmDiag's session and crash diagnostics, using files in bcm-diag and a local GameServers
 * that receives the report. setUp points url.txt at that server and resets BcmDiag's statics as a
 * new process would have them, so each test, and each simulated restart, starts clean. The report
 * is sent on the diag looper 20 seconds after start, and under Robolectric that clock moves only
 * when passar advances it. estado.json carries ids, session flags and the trail between starts,
 * crash.json holds a saved crash, and pendente.json holds a report whose send failed.
 */
package com.minomex.garena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.minomex.stubs.GameServers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BcmDiagTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "bcm-diag");
    /**
     * The default handler is captured before start wraps it and restored in tearDown, so the
     * wrapping does not leak into later tests.
     */
    private final Thread.UncaughtExceptionHandler handlerAntes = Thread.getDefaultUncaughtExceptionHandler();
    private GameServers servers;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        servers = new GameServers(app.getFilesDir(), 0);
        dir.mkdirs();
        write("url.txt", servers.base());
        novoProcesso();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(handlerAntes);
        servers.close();
    }

    /** BcmDiag's statics as a new process of the game has them. */
    private static void novoProcesso() throws Exception {
        // The names must match BcmDiag's private statics, or field throws NoSuchFieldException.
        // Quitting the old looper ends its thread, so the next start builds a new handler.
        Handler h = (Handler) field("handler").get(null);
        if (h != null) h.getLooper().quit();
        field("iniciado").set(null, false);
        field("limpo").set(null, false);
        field("ativas").set(null, 0);
        field("ultimaTela").set(null, "");
        ((List<?>) field("trilha").get(null)).clear();
    }

    private static Field field(String name) throws Exception {
        Field f = BcmDiag.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets the diag thread's clock run on by that many seconds. */
    private static void passar(int segundos) throws Exception {
        // handler is null until BcmDiag.start has run, so call this only after a start.
        Handler h = (Handler) field("handler").get(null);
        shadowOf(h.getLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void saida(String processo, int reason, int importance, long ts) {
        ApplicationExitInfo info = ApplicationExitInfoBuilder.newBuilder().setProcessName(processo)
                .setReason(reason).setImportance(importance).setTimestamp(ts).setDescription("d").build();
        // Registers the exit record with the shadow ActivityManager, where BcmDiag can read it
        // back when it builds the report.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(info);
    }

    private void crashSalvo() throws Exception {
        // A crash file as a crash handler would have saved it: ts 7, thread main, stack boom.
        write("crash.json", new JSONObject().put("ts", 7).put("thread", "main").put("stack", "boom").toString());
    }

    private JSONObject reportAfterStart() throws Exception {
        BcmDiag.start(app);
        passar(20);
        assertEquals(1, servers.diagBodies.size());
        return new JSONObject(servers.diagBodies.get(0));
    }

    private static void toque(Activity a, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /* ===== start ===== */

    @Test
    public void startCarriesIdsOverAndMarksThisSessionRunning() throws Exception {
        // A previous session left running and clean both true. start must keep did, aid and
        // last_exit_ts, set running, reset clean to false, empty the trail and stamp a start time.
        write("estado.json", new JSONObject().put("did", "0123456789abcdef").put("aid", "ARISE-000007")
                .put("running", true).put("clean", true).put("last_exit_ts", 99)
                .put("trail", new JSONArray().put("t+1.0s a:Jogo:criada")).toString());
        BcmDiag.start(app);
        JSONObject e = read("estado.json");
        assertEquals("0123456789abcdef", e.getString("did"));
        assertEquals("ARISE-000007", e.getString("aid"));
        assertTrue(e.getBoolean("running"));
        assertFalse(e.getBoolean("clean"));
        assertEquals(99, e.getLong("last_exit_ts"));
        assertEquals(0, e.getJSONArray("trail").length());
        assertTrue(e.getLong("start") > 0);
    }

    @Test
    public void aFirstRunGetsANewDeviceIdAndASecondStartChangesNothing() throws Exception {
        BcmDiag.start(app);
        // The new device id is 16 lowercase hex characters. The second start in the same process
        // writes nothing, which the deleted file shows.
        assertTrue(read("estado.json").getString("did").matches("[0-9a-f]{16}"));
        new File(dir, "estado.json").delete();
        BcmDiag.start(app);
        assertFalse(new File(dir, "estado.json").exists());
    }

    /* ===== trilha ===== */

    @Test
    public void lifecycleAndTouchesGoIntoTheTrailAndAFinishedAppIsClean() throws Exception {
        BcmDiag.start(app);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        toque(c.get(), 10, 20);
        // Finishing before destroy is what marks the session clean; the next test destroys without
        // finishing and gets clean false.
        c.get().finish();
        c.pause().stop().destroy();

        JSONObject e = read("estado.json");
        assertTrue(e.getBoolean("clean"));
        assertEquals("Activity", e.getString("tela"));
        String trail = e.getJSONArray("trail").toString();
        // indexOf gives -1 for a missing line, so the chained comparisons fail if any event is
        // absent or out of order.
        int criada = trail.indexOf("a:Activity:criada"), aberta = trail.indexOf("a:Activity:aberta");
        int toque = trail.indexOf("toque 10,20"), pausada = trail.indexOf("a:Activity:pausada");
        assertTrue(trail, criada >= 0 && criada < aberta && aberta < toque && toque < pausada
                && pausada < trail.indexOf("a:Activity:fechada"));
    }

    @Test
    public void theTrailKeepsTheLast60LinesAndADestroyWithoutFinishingIsNotClean() throws Exception {
        BcmDiag.start(app);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // The kept 60 lines start at touch 12, so touches 12 to 69 fill 58 of them and leave two
        // after the touches, the last of which is destruida.
        for (int i = 0; i < 70; i++) toque(c.get(), i, 0);
        c.pause().stop().destroy();
        // Advances the diag looper so any work queued on it runs before estado.json is read.
        passar(5);

        JSONObject e = read("estado.json");
        assertFalse(e.getBoolean("clean"));
        JSONArray trail = e.getJSONArray("trail");
        assertEquals(60, trail.length());
        assertTrue(trail.getString(0), trail.getString(0).endsWith("toque 12,0"));
        assertTrue(trail.getString(59).endsWith("a:Activity:destruida"));
    }

    /* ===== crash ===== */

    @Test
    public void anUncaughtExceptionIsSavedWithTheStateThenHandedOn() throws Exception {
        final Throwable[] repassado = new Throwable[1];
        // Installed before start so that BcmDiag's handler wraps this one, and the test can see
        // the exception handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> repassado[0] = ex);
        BcmDiag.start(app);
        Robolectric.buildActivity(Activity.class).create();
        IllegalStateException boom = new IllegalStateException("boom");

        // Calls the installed handler directly; the thread named jogo is never started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("jogo"), boom);

        JSONObject crash = read("crash.json");
        assertEquals("jogo", crash.getString("thread"));
        assertTrue(crash.getString("stack").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(read("estado.json").getJSONArray("trail").getString(0).endsWith("a:Activity:criada"));
        assertSame(boom, repassado[0]);
    }

    /* ===== relatório ===== */

    @Test
    public void theReportGoesToTheConfiguredBase20SecondsAfterStart() throws Exception {
        // Without url.txt, the base comes from api_base in the asset arise-login-config.json. The
        // server is restarted on that base's port, which is the text after its last colon.
        new File(dir, "url.txt").delete();
        String base = new JSONObject(new String(app.getAssets().open("arise-login-config.json").readAllBytes(),
                StandardCharsets.UTF_8)).getString("api_base");
        servers.close();
        servers = new GameServers(app.getFilesDir(), Integer.parseInt(base.replaceAll(".*:", "")));
        // start 1000 and beat 61000 give up_s = (61000 - 1000) / 1000 = 60 in the report's prev
        // section.
        write("estado.json", new JSONObject().put("did", "0123456789abcdef").put("running", true)
                .put("clean", false).put("start", 1000).put("beat", 61000).put("tela", "Jogo")
                .put("last_exit_ts", 10).put("trail", new JSONArray().put("t+1.0s a:Jogo:criada")).toString());
        crashSalvo();
        // The exit at ts 5000 is newer than last_exit_ts 10, so it is reported and becomes the new
        // last_exit_ts.
        saida(app.getPackageName(), ApplicationExitInfo.REASON_CRASH, 100, 5000);

        BcmDiag.start(app);
        // Nothing is sent at 19 s; one more second crosses the 20 s mark.
        passar(19);
        assertTrue(servers.diagBodies.isEmpty());
        passar(1);

        assertEquals(1, servers.diagBodies.size());
        JSONObject r = new JSONObject(servers.diagBodies.get(0));
        assertEquals("1.0", r.getString("app"));
        assertEquals("0123456789abcdef", r.getString("did"));
        JSONObject prev = r.getJSONObject("prev");
        assertFalse(prev.getBoolean("clean"));
        assertEquals(60, prev.getLong("up_s"));
        assertEquals("Jogo", prev.getString("last_act"));
        assertEquals("t+1.0s a:Jogo:criada", r.getJSONArray("trail").getString(0));
        assertEquals("boom", r.getJSONObject("crash").getString("stack"));
        assertEquals(5000, r.getJSONArray("exits").getJSONObject(0).getLong("ts"));
        assertFalse(new File(dir, "crash.json").exists());
        assertEquals(5000, read("estado.json").getLong("last_exit_ts"));
    }

    @Test
    public void onlyNewAbnormalVisibleExitsOfTheMainProcessAreReported() throws Exception {
        // With last_exit_ts 100, each exit is checked in turn. The ANR at 100 is not newer. The
        // exit at 200 is from another process. User-requested is no failure. The exit at 400 has
        // importance IMPORTANCE_CACHED, which is not visible. Only the native crash at 500, with
        // IMPORTANCE_PERCEPTIBLE, remains.
        write("estado.json", new JSONObject().put("did", "0123456789abcdef").put("last_exit_ts", 100).toString());
        String pkg = app.getPackageName();
        saida(pkg, ApplicationExitInfo.REASON_ANR, 100, 100);
        saida(pkg + ":remoto", ApplicationExitInfo.REASON_CRASH, 100, 200);
        saida(pkg, ApplicationExitInfo.REASON_USER_REQUESTED, 100, 300);
        saida(pkg, ApplicationExitInfo.REASON_LOW_MEMORY, 400, 400);
        saida(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, 230, 500);

        JSONArray exits = reportAfterStart().getJSONArray("exits");
        assertEquals(1, exits.length());
        assertEquals(500, exits.getJSONObject(0).getLong("ts"));
    }

    @Test
    public void aFailedReportIsResentAtEachStartAndDroppedAfterThreeTries() throws Exception {
        crashSalvo();
        // Status 500 makes each send fail. The stored tentativas counts the failures, while each
        // body carries the count from before its send, absent on the first one, which optInt reads
        // as 0.
        servers.diagStatus = 500;
        for (int tentativas = 1; tentativas <= 3; tentativas++) {
            BcmDiag.start(app);
            passar(20);
            assertEquals(tentativas, read("pendente.json").getInt("tentativas"));
            assertEquals(tentativas - 1, new JSONObject(servers.diagBodies.get(tentativas - 1)).optInt("tentativas"));
            // A second start in the same process does nothing, so each try needs a fresh one.
            novoProcesso();
        }
        servers.diagStatus = 200;
        BcmDiag.start(app);
        passar(20);
        // After three failures the pending report is dropped, and the fourth send is a new report
        // with no tentativas field.
        assertFalse(new JSONObject(servers.diagBodies.get(3)).has("tentativas"));
        assertFalse(new File(dir, "pendente.json").exists());
        assertFalse(new File(dir, "crash.json").exists());
    }

    @Test
    public void aCrashSavedAfterAFailedSendIsKeptWhenThePendingReportGoesThrough() throws Exception {
        crashSalvo();
        servers.diagStatus = 500;
        reportAfterStart();
        novoProcesso();
        // A crash saved after the failed send must survive the pending report's success and go out
        // in the next start's report, which is the third body, at index 2.
        write("crash.json", new JSONObject().put("ts", 8).put("thread", "main").put("stack", "de novo").toString());
        servers.diagStatus = 200;
        BcmDiag.start(app);
        passar(20);
        assertFalse(new File(dir, "pendente.json").exists());

        novoProcesso();
        BcmDiag.start(app);
        passar(20);
        assertEquals("de novo", new JSONObject(servers.diagBodies.get(2)).getJSONObject("crash").getString("stack"));
    }

    @Test
    public void a400IsDeliveredAndAMalformedBaseIsAFailedSend() throws Exception {
        crashSalvo();
        // A 400 counts as delivered: the crash file and the pending report are both removed.
        servers.diagStatus = 400;
        reportAfterStart();
        assertFalse(new File(dir, "crash.json").exists());
        assertFalse(new File(dir, "pendente.json").exists());

        novoProcesso();
        crashSalvo();
        // A base with an extra path gives no request beyond the first report's, yet the send still
        // counts as a failed try.
        write("url.txt", servers.base() + "/outro");
        BcmDiag.start(app);
        passar(20);
        assertEquals(1, servers.server.getRequestCount());
        assertEquals(1, read("pendente.json").getInt("tentativas"));
    }

    @Test
    public void anHttpsServerThatNothingTrustsIsAFailedSend() throws Exception {
        // A freshly generated certificate for localhost, which the test's name says nothing
        // trusts.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer https = new MockWebServer();
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        https.start();
        try {
            crashSalvo();
            write("url.txt", "https://localhost:" + https.getPort());
            BcmDiag.start(app);
            passar(20);
            // The handshake fails before any request is read, so none is recorded within 100 ms.
            assertNull(https.takeRequest(100, TimeUnit.MILLISECONDS));
            assertEquals(1, read("pendente.json").getInt("tentativas"));
        } finally {
            https.shutdown();
        }
    }

    /* ===== conta ===== */

    @Test
    public void setAccountGivesTheAidAndLeavesItForALeadingZeroOrANonDigit() throws Exception {
        BcmDiag.start(app);
        // "42" becomes ARISE-000042, padded to six digits. "042", "4a" and the 11-digit value all
        // leave that aid as it was.
        BcmDiag.setAccount(app, "42");
        passar(5);
        assertEquals("ARISE-000042", read("estado.json").getString("aid"));

        BcmDiag.setAccount(app, "042");
        BcmDiag.setAccount(app, "4a");
        BcmDiag.setAccount(app, "12345678901");
        passar(5);
        assertEquals("ARISE-000042", read("estado.json").getString("aid"));
    }
}
