/* Stand-in for the Play Store's review flow: the token of one review request, for the package it was made for. */
package com.google.android.play.core.review;

public class ReviewInfo
{
    final String packageName;

    ReviewInfo(String packageName)
    {
        this.packageName = packageName;
    }
}
