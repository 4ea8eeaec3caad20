/*
 * Drives MobileNativeDownloader against local HTTP servers and checks its results through the
 * engine callbacks that EngineStandIn records. Files written into servidor are served by
 * GameServers, and downloads land in patch. The throttled MockWebServer lento makes a download
 * slow enough to pause, resume or stop midway. Callbacks come from the downloader's worker thread,
 * so the tests poll with EngineStandIn.await instead of idling a looper.
 */
package com.minomex.MobileNativeCode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.minomex.stubs.EngineStandIn;
import com.minomex.stubs.GameServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileNativeDownloaderTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File servidor = new File(activity.getFilesDir(), "servidor");
    private final String destino = new File(activity.getFilesDir(), "patch").getPath();
    /**
     * lento is shut down in tearDown even in tests that never use it.
     */
    private final MockWebServer lento = new MockWebServer();
    private GameServers servers;

    @Before
    public void setUp() throws Exception {
        EngineStandIn.CALLS.clear();
        servidor.mkdirs();
        servers = new GameServers(servidor, 0);
    }

    @After
    public void tearDown() throws Exception {
        servers.close();
        lento.shutdown();
    }

    private byte[] arquivo(String name, int size) throws Exception {
        byte[] b = new byte[size];
        // The seed equals the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(b);
        Files.write(new File(servidor, name).toPath(), b);
        return b;
    }

    private byte[] baixado(String name) throws Exception {
        return Files.readAllBytes(new File(destino, name).toPath());
    }

    private static List<String> chamadas(String prefix) {
        return EngineStandIn.CALLS.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void downloadFileSavesTheUrlAndReportsSuccess() throws Exception {
        byte[] b = arquivo("pak.bin", 100_000);
        MobileNativeDownloader.DownloadFile(activity, servers.server.url("/pak.bin").toString(), "pak.bin", destino, b.length);
        assertEquals("OnNativeDownloadComplete(true, Success)", EngineStandIn.await("OnNativeDownloadComplete", 10_000));
        assertArrayEquals(b, baixado("pak.bin"));
    }

    @Test
    public void aMalformedUrlCompletesWithItsMessage() throws Exception {
        // A URL with no scheme cannot be parsed, and the test expects that exception's message to
        // be passed on as the completion message.
        MobileNativeDownloader.DownloadFile(activity, "sem-protocolo", "pak.bin", destino, 10);
        assertEquals("OnNativeDownloadComplete(false, no protocol: sem-protocolo)",
                EngineStandIn.await("OnNativeDownloadComplete", 10_000));
    }

    @Test
    public void aStreamShorterThanTheSizeCompletesWithAFailure() throws Exception {
        byte[] b = arquivo("curto.bin", 1000);
        // The server holds 1000 bytes but the caller expects 2000, so the stream ends early and
        // the counts appear in the failure message.
        MobileNativeDownloader.DownloadFile(activity, servers.server.url("/curto.bin").toString(), "curto.bin", destino, 2000);
        assertEquals("OnNativeDownloadComplete(false, Stream ended at 1000/2000)",
                EngineStandIn.await("OnNativeDownloadComplete", 10_000));
    }

    @Test
    public void aResumedDownloadAppendsWhatThePartialFileLacksIn8MbRanges() throws Exception {
        // The partial file holds 1000 bytes. The first range runs from 1000 to 1000 + 8,388,608 -
        // 1 = 8,389,607, and the second from 8,389,608 to 9,000,000.
        byte[] b = arquivo("grande.bin", 9_000_000);
        new File(destino).mkdirs();
        Files.write(new File(destino, "grande.bin").toPath(), Arrays.copyOf(b, 1000));

        MobileNativeDownloader.DownloadFileWithResume(activity, servers.server.url("/grande.bin").toString(),
                "grande.bin", destino, b.length);

        assertEquals("OnNativeDownloadComplete(true, Success)", EngineStandIn.await("OnNativeDownloadComplete", 20_000));
        assertArrayEquals(b, baixado("grande.bin"));
        assertEquals("bytes=1000-8389607", servers.server.takeRequest().getHeader("Range"));
        assertEquals("bytes=8389608-9000000", servers.server.takeRequest().getHeader("Range"));
        // The status counts are bytes fetched in this call, not the file length: 8,388,608 after
        // the first range, then 9,000,000 - 1000 = 8,999,000.
        List<String> status = chamadas("OnNativeDownloadStatus");
        assertEquals(2, status.size());
        assertTrue(status.get(0).endsWith(", 8388608, 9000000)"));
        assertTrue(status.get(1).endsWith(", 8999000, 9000000)"));
    }

    /** A download of 80 KB that the server sends at 4 KB each 100 ms. */
    private void downloadLento() throws Exception {
        // 81,920 bytes arrive as 20 chunks of 4096, one every 100 ms, so the download takes about
        // two seconds.
        lento.enqueue(new MockResponse().setBody(new Buffer().write(new byte[81_920]))
                .throttleBody(4096, 100, TimeUnit.MILLISECONDS));
        MobileNativeDownloader.DownloadFile(activity, lento.url("/lento").toString(), "lento.bin", destino, 81_920);
        // Waiting for the first status makes sure the download is underway before a test pauses
        // it.
        EngineStandIn.await("OnNativeDownloadStatus", 10_000);
    }

    @Test
    public void pauseHoldsTheDownloadAndResumeLetsItFinish() throws Exception {
        downloadLento();
        MobileNativeDownloader.Pause();
        // The first 300 ms let any chunk already in flight land. Had the download kept running,
        // the next 700 ms would bring about seven more chunks.
        Thread.sleep(300);
        long parado = new File(destino, "lento.bin").length();
        Thread.sleep(700);
        assertEquals(parado, new File(destino, "lento.bin").length());
        // A timeout of 0 makes await check the list once and return null if the callback is
        // absent.
        assertNull(EngineStandIn.await("OnNativeDownloadComplete", 0));

        MobileNativeDownloader.Resume();
        assertEquals("OnNativeDownloadComplete(true, Success)", EngineStandIn.await("OnNativeDownloadComplete", 10_000));
        assertEquals(81_920, new File(destino, "lento.bin").length());
    }

    @Test
    public void stopEndsAPausedDownloadClearsTheQueueAndQuitsTheWorkerThread() throws Exception {
        downloadLento();
        MobileNativeDownloader.Pause();
        // WorkerThread and ThreadHandler are static, so the thread is captured before Stop to be
        // joined afterwards.
        Thread worker = MobileNativeDownloader.WorkerThread;
        boolean[] rodou = new boolean[1];
        // This runnable sits queued behind the paused download, and Stop must drop it unrun.
        MobileNativeDownloader.ThreadHandler.post(() -> rodou[0] = true);

        MobileNativeDownloader.Stop();
        // The join is bounded so that a worker which never quits fails the assertion instead of
        // hanging the test.
        worker.join(10_000);

        assertFalse(worker.isAlive());
        assertFalse(rodou[0]);
        assertNull(EngineStandIn.await("OnNativeDownloadComplete", 0));
        assertTrue(new File(destino, "lento.bin").length() < 81_920);
    }
}
