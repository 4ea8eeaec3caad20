/*
 * Checks the two review requests of AppReview through the engine callback that EngineStandIn
 * records. Under Robolectric, where no Play Store is present, a real request reports Failed and a
 * fake one reports Success. Each test idles the main looper before it checks, so the callback
 * posted there has run.
 */
package com.minomex.MobileNativeCode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.minomex.stubs.EngineStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppReviewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // CALLS is static and outlives each test, so it is cleared here to keep earlier callbacks
        // out of the exact list comparisons below.
        EngineStandIn.CALLS.clear();
    }

    @Test
    public void aReviewWithoutThePlayStoreReportsFailed() {
        AppReview.requestReview(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CallBackCppAndroid(Failed)"), EngineStandIn.CALLS);
    }

    @Test
    public void aFakeReviewReportsSuccess() {
        AppReview.requestFakeReview(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CallBackCppAndroid(Success)"), EngineStandIn.CALLS);
    }
}
