package org.velritor.lime;

import android.opengl.GLSurfaceView;
import android.util.Log;

import org.velritor.extension.Extension;

/**
 * Wraps a HaxeObject so callbacks are posted to the GL or UI thread instead of running on the
 * calling thread.
 */
public class SafeHaxeObject {
    private final HaxeObject haxeObject;
    private static final String TAG = "SafeHaxeObject";

    public SafeHaxeObject(HaxeObject haxeObject) {
        this.haxeObject = haxeObject;
        Log.d(TAG, "Haxe call reached Java on thread: " + Thread.currentThread().getName());
    }

    /**
     * Prefers the GL thread when the main view is a GLSurfaceView, else the UI thread; with
     * neither the call is dropped and only logged.
     */
    private void safeCall(final String method, final Runnable task) {
        Log.d(TAG, "Java calling back to haxe from thread: " + Thread.currentThread().getName());
        Log.d(TAG, "mainView class: " + (Extension.mainView != null ? Extension.mainView.getClass().getName() : "null"));

        if (Extension.mainView instanceof GLSurfaceView) {
            Extension.mainView.queueEvent(task);
            Log.d(TAG, "Called " + method + " on GL thread via queueEvent.");
        } else if (Extension.mainActivity != null) {
            Extension.mainActivity.runOnUiThread(task);
            Log.d(TAG, "Called " + method + " on UI thread via runOnUiThread.");
        } else {
            Log.e(TAG, "No valid thread available to call " + method);
        }
    }

    public void call0(final String method) {
        // A null wrapped object makes every call a silent no-op.
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call0(method));
    }

    public void call1(final String method, final Object arg1) {
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call1(method, arg1));
    }

    public void call2(final String method, final Object arg1, final Object arg2) {
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call2(method, arg1, arg2));
    }

    public void call3(final String method, final Object arg1, final Object arg2, final Object arg3) {
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call3(method, arg1, arg2, arg3));
    }

    public void call4(final String method, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call4(method, arg1, arg2, arg3, arg4));
    }

    public void call(final String method, final Object[] args) {
        if (haxeObject == null) return;
        safeCall(method, () -> haxeObject.call(method, args));
    }
}
