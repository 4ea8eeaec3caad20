/*
 * Asks Google Play for an in-app review and reports the outcome to native code through
 * CallBackCppAndroid. Both public methods follow the same chain: get a ReviewManager, request a
 * ReviewInfo asynchronously, and on success launch the review flow with it, whose completion sends
 * "Success"; a failed request sends "Failed" instead. requestReview uses the real Play manager,
 * while requestFakeReview uses the testing FakeReviewManager, so the same native callback path can
 * be exercised without a real review.
 */
package com.minomex.MobileNativeCode;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

public class AppReview
{
	/**
	 * Implemented in native code and called from the completion listeners below, at most once per
	 * request, with either "Success" or "Failed".
	 */
	public static native void CallBackCppAndroid(String message);
    public static void requestReview(Activity activity) {
        
		Log.d("InAppReview", "Call AppReview::requestReview()");
		// The activity is needed twice: to create the manager here, and later to host the launched
		// flow.
		ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
				
                Log.d("InAppReview", "Call AppReview::onComplete()");

                // request and task refer to the same Task object, so checking request here is the
                // same as checking task.
                if (request.isSuccessful()) {

                    // We can get the ReviewInfo object
                    Log.d("InAppReview", "Request Successed.");

                    ReviewInfo reviewInfo = request.getResult();
                    // Launching is only attempted after a successful request, and the ReviewInfo
                    // from that request is passed straight on.
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            // The flow has finished; report success whatever its result.
                            Log.d("InAppReview", "Review Flow completed.");
							CallBackCppAndroid("Success");
                        }
                    });

                } else {

                    // There was some problem, log it and report the failure.
                    Log.d("InAppReview", "Request failed." + request.getException().getMessage());
					CallBackCppAndroid("Failed");
                }
            }
        });
    }

    public static void requestFakeReview(Activity activity) {
		
		Log.d("InAppReview", "Call AppReview::requestFakeReview()");
		// FakeReviewManager comes from the Play review testing package; everything after this line
		// mirrors requestReview, so both methods report through the same callback.
		ReviewManager reviewManager = new FakeReviewManager(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
				
                Log.d("InAppReview", "Call AppReview::onComplete()");

                if (request.isSuccessful()) {

                    // We can get the ReviewInfo object
                    Log.d("InAppReview", "Request Successed.");

                    ReviewInfo reviewInfo = request.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            // The flow has finished; report success whatever its result.
                            Log.d("InAppReview", "Review Flow completed.");
							CallBackCppAndroid("Success");
                        }
                    });

                } else {

                    // There was some problem, log it and report the failure.
                    Log.d("InAppReview", "Request failed." + request.getException().getMessage());
					CallBackCppAndroid("Failed");
                }
            }
        });
    }

}
