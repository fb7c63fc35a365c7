/*
 * Stand-in for the Play Store's review flow. There is no store here: a request succeeds with a
 * ReviewInfo for this package, and launching the flow completes (logged under "review"), as the
 * store does whether or not it shows its dialog.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager
{
    private final String packageName;

    ReviewManager(String packageName)
    {
        this.packageName = packageName;
    }

    public Task<ReviewInfo> requestReviewFlow()
    {
        return new Task<ReviewInfo>(new ReviewInfo(packageName), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
    {
        if (reviewInfo == null || !reviewInfo.packageName.equals(activity.getPackageName()))
            return new Task<Void>(null, new IllegalArgumentException("review info of another package"));
        Log.i("review", "launchReviewFlow for " + reviewInfo.packageName);
        return new Task<Void>(null, null);
    }
}
