/* Stand-in for the consent SDK's error of a form or an update: carries its message. */
package com.google.android.ump;

public class FormError
{
    private final String message;

    FormError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
