/*
 * The start: plays the game's part once under Robolectric, with the engine and servers stand-ins of
 * stubs/, and prints what each job gave. Run it with: mvn -q test -Dtest=HostExample
 */
package com.minomex.MobileNativeCode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import com.minomex.garena.BcmBoot;
import com.minomex.garena.BcmDiag;
import com.minomex.stubs.EngineStandIn;
import com.minomex.stubs.GameServers;
import com.zalsabex.sdk.networking.interceptor.AuthorizationInterceptor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Prints each engine callback recorded since the previous call, then clears the list so the
     * next section prints only its own callbacks.
     */
    private static void engineCallbacks() {
        for (String c : EngineStandIn.CALLS) System.out.println("  engine got " + c);
        EngineStandIn.CALLS.clear();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pasta = new File(app.getFilesDir(), "servidor");
        pasta.mkdirs();
        // 12 * 1024 * 1024 = 12,582,912 bytes of random data from the fixed seed 1, so every run
        // serves the same content from the servidor folder that GameServers is given.
        byte[] pak = new byte[12 * 1024 * 1024];
        new Random(1).nextBytes(pak);
        Files.write(new File(pasta, "pak.bin").toPath(), pak);

        // try-with-resources shuts the local servers down whether the run ends normally or throws.
        try (GameServers servers = new GameServers(pasta, 0)) {
            File diag = new File(app.getFilesDir(), "bcm-diag");
            diag.mkdirs();
            // The diag report goes to the base URL written in url.txt, as BcmDiagTest shows, so
            // this points it at the local servers.
            Files.write(new File(diag, "url.txt").toPath(), servers.base().getBytes());

            BcmBoot.run(app);
            File info = new File(app.getExternalFilesDir(null), "service_info.txt");
            System.out.println("BcmBoot copied: " + new String(Files.readAllBytes(info.toPath())).trim());

            BcmDiag.start(app);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A single touch at 120,340 gives the diag trail an entry before the crash below.
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 340, 0));
            // BcmDiagTest shows that "42" becomes the aid ARISE-000042.
            BcmDiag.setAccount(app, "42");
            // This exception is never caught on the thread, so it reaches the default handler that
            // BcmDiag.start installed, and that handler saves it as a crash.
            Thread jogo = new Thread(() -> {
                throw new IllegalStateException("the game failed");
            }, "game-thread");
            jogo.start();
            jogo.join();
            // Robolectric loopers do not run on their own clock. The report is sent 20 seconds
            // after start on the looper of the thread named bcm-diag, so only that looper is
            // advanced by 20 s.
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().getName().equals("bcm-diag")) shadowOf(l).idleFor(Duration.ofSeconds(20));
            }
            System.out.println("Diag server received: " + servers.diagBodies);

            AppReview.requestFakeReview(activity);
            AppReview.requestReview(activity);
            // Both review results are posted to the main looper, so they reach the engine only
            // after it is idled: Success for the fake request and Failed for the real one.
            shadowOf(Looper.getMainLooper()).idle();
            engineCallbacks();

            String destino = new File(app.getFilesDir(), "patch").getPath();
            MobileNativeDownloader.DownloadFile(activity, servers.server.url("/pak.bin").toString(), "pak.bin",
                    destino, pak.length);
            // The download runs off the test thread, so this polls for up to 30 s until the
            // completion callback is recorded.
            EngineStandIn.await("OnNativeDownloadComplete", 30_000);
            System.out.println("DownloadFile: " + new File(destino, "pak.bin").length() + " of " + pak.length + " bytes");
            engineCallbacks();

            // The destination starts with the first 1,000,000 bytes while the server has all
            // 12,582,912, so the resume must append the remaining 11,582,912.
            Files.write(new File(destino, "resumed.bin").toPath(), Arrays.copyOf(pak, 1_000_000));
            Files.write(new File(pasta, "resumed.bin").toPath(), pak);
            MobileNativeDownloader.DownloadFileWithResume(activity, servers.server.url("/resumed.bin").toString(),
                    "resumed.bin", destino, pak.length);
            EngineStandIn.await("OnNativeDownloadComplete", 30_000);
            System.out.println("DownloadFileWithResume: 1000000 -> " + new File(destino, "resumed.bin").length()
                    + " of " + pak.length + " bytes");
            engineCallbacks();

            // The SDK caller's part: an HMAC-SHA256 of method and URL under the caller's key.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("example-key".getBytes(), "HmacSHA256"));
            // The provider returns the hex HMAC of "METHOD URL", and the interceptor sends it as
            // Authorization: Signature <hex>.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthorizationInterceptor(
                    r -> ByteString.of(mac.doFinal((r.method() + " " + r.url()).getBytes())).hex())).build();
            client.newCall(new Request.Builder().url(servers.server.url("/pak.bin")).head().build()).execute().close();
            RecordedRequest r;
            // takeRequest returns requests in arrival order, and the earlier GETs and the diag
            // POST are still queued, so this skips ahead to the HEAD.
            do {
                r = servers.server.takeRequest();
            } while (!"HEAD".equals(r.getMethod()));
            System.out.println("Server saw: Authorization: " + r.getHeader("Authorization"));
        }
    }
}
