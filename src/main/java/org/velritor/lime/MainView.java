package org.velritor.lime;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine renders into. Its Renderer gives the view a GL thread, so that
 * queueEvent runs the engine calls there; the drawing itself is the engine's. Activity states and
 * key presses are handed to Lime on that thread.
 */
public class MainView extends GLSurfaceView
{
	GameActivity m_Activity;
	/** Safe insets of the display cut-out over this view: left, top, right, bottom. */
	Rect m_SafeInsets = new Rect();

	public MainView(Context context, GameActivity activity)
	{
		super(context);
		m_Activity = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {}
		});
	}

	/**
	 * 1 resume, 2 pause, 3 destroy.
	 */
	public void sendActivity(final int state)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				Lime.onActivity(state);
			}
		});
	}

	public void dispatchKeyToLime(final int keyCode, final boolean down)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				Lime.onKeyChange(keyCode, down);
			}
		});
	}

	/**
	 * Keeps CNativeFunctions.m_szSafeArea as the part of the view that no cut-out covers,
	 * "x,y,width,height" in pixels.
	 */
	void updateSafeArea(int width, int height)
	{
		CNativeFunctions.m_szSafeArea = m_SafeInsets.left + "," + m_SafeInsets.top + ","
			+ (width - m_SafeInsets.left - m_SafeInsets.right) + "," + (height - m_SafeInsets.top - m_SafeInsets.bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateSafeArea(w, h);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
		m_SafeInsets = cutout == null ? new Rect()
			: new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
		updateSafeArea(getWidth(), getHeight());
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		return new InertiaInputConnection(this, false);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		m_Activity.onKeyPreIme(keyCode, event);
		return super.onKeyPreIme(keyCode, event);
	}
}
