package org.velritor.lime;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.velritor.extension.Extension;

/**
 * Plays one music track at a time through a single MediaPlayer and polls every 50 ms to handle
 * looping and fading.
 */
class CAndroidMusic extends Extension {
	static MediaPlayer m_pMediaPlayer;
	
	static int m_nLoopAmt;
	static int m_nDuration;
	static Boolean m_bPlaying;
	
	private static HaxeObject m_Callback;
	static long m_nStartTime;
	static long m_nPauseTime;
	
	static Boolean m_bFadeNow;
	static int m_nFadeDuration;
	
	static float m_fVolume;
	static float m_fPan;
	
	public static Boolean m_bPaused;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		m_pMediaPlayer =  new MediaPlayer();
		
		m_nLoopAmt = 0;
		
		m_bPlaying = false;
		m_bFadeNow = false;
		m_bPaused = false;
		m_nFadeDuration = 0;
		m_fVolume = 0.0f;
		m_fPan = 0.0f;
		
		initLoop();
	}
		
	public static void setHaxeCB(HaxeObject cb) 
	{
		m_Callback = cb;
	}
	
	static Timer m_LoopTimer;
	public static final int UPDATE_SPEED_MILLISECS = 50;
	public void initLoop()
	{
		// One loop runs over the shared state: a new extension (the activity created again) takes it over.
		if( m_LoopTimer != null )
			m_LoopTimer.cancel();
		m_LoopTimer = new Timer();
		OnMusicUpdateTask task = new OnMusicUpdateTask();
		m_LoopTimer.scheduleAtFixedRate(task, 0, UPDATE_SPEED_MILLISECS);
	}
	
	public static synchronized void update()
	{
		if( !m_bPlaying )
			return;

		updateMusicCompletion();
		updateSoundFade();
	}//END update func
	
	public static void updateSoundFade()
	{
		if( !m_bFadeNow)
			return;
		
		// With a 1000 ms fade this is 1/(1000/50) = 0.05 per tick; integer division makes a
		// duration under 50 ms divide by zero.
		float decr = 1.0f / (m_nFadeDuration / UPDATE_SPEED_MILLISECS);
		m_fVolume -= decr;
		// The fade always runs down to zero from whatever volume was set, so a start volume of 0.5
		// finishes in half the duration.
		if( m_fVolume < 0 )
		{
			m_fVolume = 0.0f;
			m_Callback.call1("android_onFadeComplete", "MUSIC");
			m_bFadeNow = false;
		}
		setMusicTransform( m_fVolume, m_fPan );
	}
	
	/**
	 * Completion is judged by wall-clock time against the prepared duration, not by a MediaPlayer
	 * listener; it waits while the activity is paused, and onResume moves the start time by the
	 * time spent paused.
	 */
	public static void updateMusicCompletion()
	{
		if( m_bPaused )
			return;
		
		long nNow = System.currentTimeMillis();
		long nStartPlus = m_nStartTime + m_nDuration;
		
		if( nNow > nStartPlus )
		{
			// A loop count of 0 plays once; 2 plays three times before the completion callback
			// fires.
			m_nLoopAmt--;
			if( m_nLoopAmt >= 0 )
				playMusicInstance();
			else
			{
				stopMusic();
				m_Callback.call1("android_onPlaybackComplete", "MUSIC");
			}
		}//END time check
	}
	
	public static synchronized void stopMusic()
	{
		m_bPlaying = false;
		m_pMediaPlayer.stop();
	}
	
	/**
	 * If opening or preparing fails the exception is printed and the duration becomes -1, so
	 * playMusic leaves the reset player alone.
	 */
	public static synchronized void loadMusic( String filePath)
	{
		//Stop any already-playing music
		m_bPlaying = false;
		m_pMediaPlayer.stop();
		m_pMediaPlayer.reset();
		
		//fire up a new music file
		AssetFileDescriptor afd;
		try {
			afd = assetManager.openFd(filePath);
			m_pMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			m_pMediaPlayer.prepare();
			m_nDuration = m_pMediaPlayer.getDuration();
		} catch (IOException e) {
			e.printStackTrace();
			m_nDuration = -1;
		}
	}
	
	public static void resetFade()
	{
		m_bFadeNow = false;
	}
	
	public static void fade(int nDuration )
	{
		m_bFadeNow = true;
		m_nFadeDuration = nDuration;
	}
	
	public static synchronized void playMusic( float volume, float pan, int loopAmt )
	{
		if( m_nDuration < 0 )
			return;
		
		resetFade();
		setMusicTransform( volume, pan );
		m_nLoopAmt = loopAmt;
		// m_bPlaying is set after starting, so the first update tick cannot see a stale start
		// time.
		playMusicInstance();
		m_bPlaying = true;
	}
	
	public static void playMusicInstance()
	{
		if( m_bPaused)
			return;
		
		// Looping is handled by the timer restarting from zero, which keeps the loop count under
		// this class's control.
		m_pMediaPlayer.seekTo(0);
		m_pMediaPlayer.start();
		m_pMediaPlayer.setLooping(false);
		
		m_nStartTime = System.currentTimeMillis();
	}
	
	public static void setMusicTransform( float volume, float pan )
	{
		m_fVolume = volume;
		m_fPan = pan;
		
		float left 	= getLeftVolume(volume,pan);
		float right = getRightVolume(volume,pan);
		m_pMediaPlayer.setVolume( left, right);
	}
	
	@Override public void onPause () {
		// Only a playing track is paused: a loaded or stopped one is left as it is.
		if( m_bPlaying )
			m_pMediaPlayer.pause();
		m_nPauseTime = System.currentTimeMillis();
		m_bPaused = true;
	}
	@Override public void onResume () {
		if( m_bPlaying && m_bPaused )
		{
			m_nStartTime += System.currentTimeMillis() - m_nPauseTime;
			m_pMediaPlayer.start();
		}
		m_bPaused = false;
	}
	@Override public void onDestroy () {
		m_LoopTimer.cancel();
		m_pMediaPlayer.release();
	}

	/**
	 * Pan is subtracted rather than scaled, so volume 1.0 with pan 0.5 gives left 0.5 and right
	 * 1.5.
	 */
	public static float getLeftVolume( float volume, float pan)
	{
		return volume - pan;
	}
	
	public static float getRightVolume( float volume, float pan)
	{
		return volume + pan;
	}
	
	class OnMusicUpdateTask extends TimerTask 
	{
		@Override
		public void run()
		 {
			CAndroidMusic.update();
		} //END run
	}//END OnMusicUpdateTask
	
}//END CAndroidMusic class
