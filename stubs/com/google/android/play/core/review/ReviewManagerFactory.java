/* Stand-in for the Play Store's review flow: makes the review manager for a context. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory
{
    public static ReviewManager create(Context context)
    {
        return new ReviewManager(context.getPackageName());
    }
}
