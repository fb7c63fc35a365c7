/* Stand-in for the Play Core task listener of the Play Store's review flow. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T>
{
    void onComplete(Task<T> task);
}
