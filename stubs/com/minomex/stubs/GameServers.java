/*
 * Stand-in for the game's servers, which can't be had here: one MockWebServer on loopback, at a
 * free port unless told one. POST /arise/api/diag keeps each body and answers diagStatus (200
 * unless a caller changes it); GET /<name> serves that file from a folder, honouring
 * "Range: bytes=a-b" with 206 and the asked slice. Every request stays readable through
 * server.takeRequest().
 */
package com.minomex.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class GameServers implements Closeable {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final MockWebServer server = new MockWebServer();
    public final List<String> diagBodies = new CopyOnWriteArrayList<>();
    public volatile int diagStatus = 200;
    private final File files;

    /** Starts on that port of loopback, or on a free one for 0. */
    public GameServers(File files, int port) throws IOException {
        this.files = files;
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                try {
                    return answer(r);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(port);
    }

    /** http://host:port, the form the diag takes as its base. */
    public String base() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private MockResponse answer(RecordedRequest r) throws IOException {
        if ("POST".equals(r.getMethod()) && "/arise/api/diag".equals(r.getPath())) {
            diagBodies.add(r.getBody().readUtf8());
            return new MockResponse().setResponseCode(diagStatus);
        }
        File f = new File(files, r.getPath().substring(1));
        if (!"GET".equals(r.getMethod()) || !f.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = r.getHeader("Range");
        if (range == null) {
            return new MockResponse().setBody(new Buffer().write(all));
        }
        Matcher m = RANGE.matcher(range);
        long from = m.matches() ? Long.parseLong(m.group(1)) : all.length;
        if (from >= all.length) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + all.length);
        }
        // an end past the file, or none, means up to the last byte
        long to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + all.length)
                .setBody(new Buffer().write(all, (int) from, (int) (to - from + 1)));
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }
}
