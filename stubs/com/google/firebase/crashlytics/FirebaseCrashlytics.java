/*
 * Stand-in for Firebase Crashlytics. There is no crash service here: log lines are kept in order
 * and custom keys by name (a repeated key takes the new value), for the next report.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics
{
    private static FirebaseCrashlytics instance;

    private final List<String> lines = new ArrayList<String>();
    private final Map<String, String> keys = new LinkedHashMap<String, String>();

    public static synchronized FirebaseCrashlytics getInstance()
    {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void log(String message)
    {
        lines.add(message);
    }

    public synchronized void setCustomKey(String key, String value)
    {
        keys.put(key, value);
    }
}
