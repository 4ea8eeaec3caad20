/*
 * Stand-in for the game engine's native side, which is not rebuilt here. The engine receives the
 * results of AppReview and MobileNativeDownloader through their native methods; these Robolectric
 * shadows (listed in robolectric.properties) take those calls in its place, log each one and keep
 * it, with its arguments, in a list that a caller can read and clear.
 */
package com.minomex.stubs;

import android.util.Log;

import com.minomex.MobileNativeCode.AppReview;
import com.minomex.MobileNativeCode.MobileNativeDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EngineStandIn {

    /** Each native callback as "Name(arg, arg, ...)", in the order the engine got them. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private EngineStandIn() {
    }

    private static void receive(String call) {
        Log.i("Engine", call);
        CALLS.add(call);
    }

    /** Waits up to timeoutMs for a callback that starts with prefix, and returns it (null if none came). */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String call : CALLS) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Implements(AppReview.class)
    public static class AppReviewNatives {
        @Implementation
        protected static void CallBackCppAndroid(String message) {
            receive("CallBackCppAndroid(" + message + ")");
        }
    }

    @Implements(MobileNativeDownloader.class)
    public static class DownloaderNatives {
        @Implementation
        protected static void OnNativeDownloadStatus(boolean bPlayDownloader, String strURL, String strFileName,
                                                     String strSaveDirectoryName, long iDownloaded, long iFileSize) {
            receive("OnNativeDownloadStatus(" + bPlayDownloader + ", " + strURL + ", " + strFileName + ", "
                    + strSaveDirectoryName + ", " + iDownloaded + ", " + iFileSize + ")");
        }

        @Implementation
        protected static void OnNativeDownloadComplete(boolean bPlayDownloader, String strCompleteMsg) {
            receive("OnNativeDownloadComplete(" + bPlayDownloader + ", " + strCompleteMsg + ")");
        }
    }
}
