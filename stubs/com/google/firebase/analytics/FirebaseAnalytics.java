/*
 * Stand-in for Firebase Analytics. There is no analytics service here: each logged event is kept,
 * in order, with a copy of its parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        synchronized (events)
        {
            events.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
        }
    }
}
