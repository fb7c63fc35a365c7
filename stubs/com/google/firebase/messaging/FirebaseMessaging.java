/*
 * Stand-in for Firebase Cloud Messaging. There is no messaging service here: the first token
 * request of an install makes a random token and keeps it in the app's SharedPreferences, later
 * requests answer the same one; subscribed topics are kept there too. Answers are completed gms
 * Tasks.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging
{
    private static final String PREFS = "firebase_messaging";

    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context)
    {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* Like the real SDK, needs no context from the caller: it uses the running application. */
    public static FirebaseMessaging getInstance()
    {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken()
    {
        synchronized (FirebaseMessaging.class)
        {
            String token = prefs.getString("token", null);
            if (token == null)
            {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> subscribeToTopic(String topic)
    {
        return changeTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic)
    {
        return changeTopics(topic, false);
    }

    private Task<Void> changeTopics(String topic, boolean subscribe)
    {
        synchronized (FirebaseMessaging.class)
        {
            Set<String> topics = new HashSet<String>(prefs.getStringSet("topics", new HashSet<String>()));
            if (subscribe)
                topics.add(topic);
            else
                topics.remove(topic);
            prefs.edit().putStringSet("topics", topics).commit();
            return Tasks.forResult(null);
        }
    }
}
