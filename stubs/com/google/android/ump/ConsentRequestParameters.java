/*
 * Stand-in for the consent SDK's request parameters. The stand-in asks the same consent of every
 * user, so the under-age tag is accepted and changes nothing.
 */
package com.google.android.ump;

public class ConsentRequestParameters
{
    public static class Builder
    {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
