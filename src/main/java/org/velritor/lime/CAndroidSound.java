package org.velritor.lime;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.velritor.extension.Extension;

/**
 * Plays short sounds through a SoundPool with at most eight streams. Instances are keyed by caller
 * IDs and repeated by per-instance timers.
 */
class CAndroidSound extends Extension {
	// The sound and instance maps are read by the timer threads and the load listener while the
	// game adds to them.
	private static Map<String, CSound> m_Sounds;
	private static HashMap<String, Integer> m_SoundDurations;
	private static Map<String, CSoundInstance> m_SoundInstances;
	private static List<CQueuedSound> m_QueuedSounds;
	private static List<CQueuedCallback> m_QueuedCBs;
	
	public static SoundPool m_SoundPool;
	private static HaxeObject m_Callback;
	
	public static CAndroidSound m_pInstance;
	public static Boolean m_bPaused;
	
	public CAndroidSound()
	{
		super();
		m_Sounds = new ConcurrentHashMap<String, CSound>();
		m_SoundDurations = new HashMap<String, Integer>();
		m_SoundInstances = new ConcurrentHashMap<String, CSoundInstance>();
		m_QueuedSounds = new ArrayList<CQueuedSound>();
		m_QueuedCBs = new ArrayList<CQueuedCallback>();
		
		m_SoundPool = new SoundPool.Builder()
                .setMaxStreams(8)
                .build();
		
		// Static methods reach the per-instance timer helpers through this reference, so they need
		// this constructor to have run first.
		m_pInstance = this;
		m_bPaused = false;
		
		initLoop();
	}
	
	public static void addOggDuration( String key, int duration )
	{
		m_SoundDurations.put(key, duration);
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
		OnRunTask task;
		try
		{
			task = new OnRunTask();
			m_LoopTimer.scheduleAtFixedRate(task, 0, UPDATE_SPEED_MILLISECS);
		}
		catch( Exception e)
		{
			
		}
	}
	
	public static void loadSound( String szFilePath)
	{
		Log.i("sound",szFilePath);
		
		//Check to see if we already have this sound loaded
		CSound alreadyLoaded = m_Sounds.get(szFilePath);
		if (alreadyLoaded != null)
			return;
		
		int nIndex = 0;
		AssetFileDescriptor afd;
		int nDuration = -1;
		try 
		{
			//Open the file and find its duration
			afd = assetManager.openFd(szFilePath);
			// The duration comes from the table filled by addOggDuration, not from the file
			// itself; an unknown key falls back to 500 ms.
			nDuration = getSoundDuration(szFilePath);
			
			//Load the sound
			nIndex = m_SoundPool.load(afd,1);
			
			//close afd
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		catch(Exception e)
		{
			// For non-IO failures the sound is still registered, with index 0 if load never
			// returned.
			Log.i("audio","Exception caught:" + e );
		}
		
		//Construct a new sound class
		CSound newSound = new CSound();
		newSound.m_nIndex = nIndex;
		newSound.m_szFilePath = szFilePath;
		newSound.m_nDuration = nDuration;
		m_Sounds.put(szFilePath, newSound);
		
		// Only one listener is held by the pool, so each load replaces it; the handler looks
		// sounds up by sample id, so any registered sound still resolves.
		m_SoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		      @Override
		      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		        // Flag this sound up as ready to be played
		    	CSound soundClass = getSoundFromIndex(sampleId);
		    	if(soundClass == null )
		    	{
		    		return;
		    	}
		    	soundClass.m_bLoaded = true;
				// Plays any requests made before this sample finished loading.
				checkQueuedSounds(sampleId);
		      }//END onLoadComplete callback
		    });
	}
	
	public static int getSoundDuration(String szFileName )
	{	
	    Integer theDuration = m_SoundDurations.get( szFileName );
	    
	    if(theDuration == null)
	    {
	    	Log.i("trace","WARNING: CAndroidSound is trying to play a " + szFileName + ", but the file external/conf/ogg_durations.bin either cannot be found or has not been loaded correctly - Please talk to Robin");
	    	return 500;
	    }
	    else
    		return theDuration.intValue();
	}//END getSoundDuration func
	
	/**
	 * This is a linear scan, and when several entries share an index the last one in iteration
	 * order wins.
	 */
	public static CSound getSoundFromIndex( int nIndex )
	{
		CSound theClass = null;
		
		if( m_Sounds == null )
			return theClass;
		
		if( m_Sounds.size() == 0 )
			return theClass;
				
		try{
			Iterator<Map.Entry<String, CSound>> it = m_Sounds.entrySet().iterator();
			while(it.hasNext()){
				
				// keep the last sound whose index matches
				Map.Entry<String, CSound> pair = it.next();
				CSound sound = pair.getValue();
				if( sound.m_nIndex == nIndex )
					theClass = sound;
			}
		}catch( Exception e )
		{
			return null;
		}
		
		// if no items found in HashMap return null		
		return theClass;
	}//END getSoundFromIndex func

	public void initSoundInstanceTimer( CSoundInstance pSoundInst )
	{
		CSound pParent = pSoundInst.m_pParent;
		if( pSoundInst.m_pRepeatTimer != null)
		{
			pSoundInst.m_pRepeatTimer.cancel();
			pSoundInst.m_pRepeatTimer = null;
		}
		
		
		try
		{
			pSoundInst.m_pRepeatTimer = new Timer();
			SoundTimerTask task = new SoundTimerTask();
			task.m_pSoundInst = pSoundInst;
			// The first repeat fires one full duration after start, then every duration; a
			// duration of zero or less throws, and that is only logged.
			pSoundInst.m_pRepeatTimer.scheduleAtFixedRate(task, pParent.m_nDuration, pParent.m_nDuration);
		}
		catch( IllegalArgumentException e)
		{
			Log.i("androidSound","Illegal Exception encountered: " + e );
		}
		catch( Exception e )
		{
			Log.i("androidSound","Illegal Exception encountered: " + e );
		}
	}//END initSoundInstanceTimer func
	
	public void removeSoundInstanceTimer( CSoundInstance pSoundInst )
	{
		if( pSoundInst.m_pRepeatTimer == null )
			return;
		
		pSoundInst.m_pRepeatTimer.cancel();
		pSoundInst.m_pRepeatTimer = null;
	}//END removeSoundInstanceTimer func

	public static void stopSound( String szID )
	{
		CSoundInstance pSoundInst = m_SoundInstances.get(szID);
		
		if(pSoundInst == null )
			return;
		
		m_SoundPool.stop(pSoundInst.m_nStreamID );
		// The instance is only flagged here; update removes it from the map, so nothing is deleted
		// while the map is being iterated.
		pSoundInst.m_bRemoveMe = true;
		m_pInstance.removeSoundInstanceTimer( pSoundInst );
		Log.v("sound","stopSound: " + szID );
	}//END stopSound func
	
	public static void setSoundTransformWithInst( CSoundInstance pSoundInst, float volume, float pan )
	{
		pSoundInst.m_fVolume = volume;
		pSoundInst.m_fPan = pan;
		
		float left 	= getLeftVolume(volume,pan);
		float right = getRightVolume(volume,pan);
		m_SoundPool.setVolume(pSoundInst.m_nStreamID, left, right);
	}
	
	public static void setSoundTransform( String szID,  float volume, float pan )
	{
		CSoundInstance pSoundInst = m_SoundInstances.get(szID);
		
		if( pSoundInst == null )
			return;
		
		pSoundInst.m_fVolume = volume;
		pSoundInst.m_fPan = pan;
		
		float left 	= getLeftVolume(volume,pan);
		float right = getRightVolume(volume,pan);
		m_SoundPool.setVolume(pSoundInst.m_nStreamID, left, right);
	}//END setSoundTransform func
	
	public static void fade( String szID, int nDuration )
	{
		//Retrieve the instance
		CSoundInstance pSoundInst = m_SoundInstances.get(szID);
		
		if( pSoundInst == null )
			return;
		
		//If this instance is already being faded, don't process this call
		if( pSoundInst.m_bFadeNow )
			return;
		
		pSoundInst.m_bFadeNow = true;
		pSoundInst.m_nFadeDuration = nDuration;
	}//END Fade 
	
	public static void playSound( String szID, String szSoundPath, float volume, float pan, int loopAmt )
	{
		//Does this sound exists?
		CSound sound = m_Sounds.get(szSoundPath);
		if( sound == null )
			//Sound not loaded
			return;
		
		//Add the sound instance
		CSoundInstance newInstance = addSoundInstance( szID, szSoundPath, sound, volume, pan, loopAmt );
		// When the ID already exists, the existing instance is returned and reused rather than a
		// new one created.
		if( newInstance == null )
			return;
		
		//Queue it if it isn't loaded yet
		if(!sound.m_bLoaded)
			queueSound( sound.m_nIndex, szID, volume, pan, loopAmt );
		
		//If it is loaded, play it
		if( sound.m_bLoaded )
		{
			//Start the timer, which will repeat the sound until it has played the desired number of times
			m_pInstance.initSoundInstanceTimer( newInstance );
			
			//Play the first instance of the sound
			playSoundInstance( newInstance );
		}

	}//END playSound func
	
	public static void playSoundInstance( CSoundInstance pSoundInst)
	{
		if( m_bPaused)
			return;
		
		CSound pParent = pSoundInst.m_pParent;
		float left 	= getLeftVolume(pSoundInst.m_fVolume,pSoundInst.m_fPan);
		float right = getRightVolume(pSoundInst.m_fVolume,pSoundInst.m_fPan);

		// Priority is 1, loop is 0 and rate is 1.0; repeats come from the instance timer, not from
		// SoundPool looping.
		pSoundInst.m_nStreamID = m_SoundPool.play(pParent.m_nIndex, left, right, 1, 0, 1.0f);

		pSoundInst.m_nStartTime = System.currentTimeMillis();
		pSoundInst.m_bPlaying = true;
	}//END playSoundInstance func
	
	public static void update()
	{
		try
		{
			for (Map.Entry<String, CSoundInstance> entry : m_SoundInstances.entrySet())
			{
			    CSoundInstance pSoundInst = entry.getValue();

			    if( !pSoundInst.m_bPlaying )
			    	continue;

			    updateSoundFade( pSoundInst );
			}//END sound loop
		}//END try
		catch( ConcurrentModificationException e )
		{
			// After a concurrent modification, every instance is stopped and removed, and this
			// tick's callbacks are left queued.
			Log.i("sound", "We sucessfully caught the ConcurrentModificationException");
			updateRemoveSoundInsts(true);
			return;
		}
		catch(Exception e)
		{
			Log.i("audio","Exception caught:" + e );
		}
	
		updateQueuedCBs();
		updateRemoveSoundInsts( false );
	}//END update func
	
	public static void updateSoundFade( CSoundInstance pSoundInst )
	{
		if(!pSoundInst.m_bFadeNow )
			return;
		
		float decr = 1.0f / (pSoundInst.m_nFadeDuration / UPDATE_SPEED_MILLISECS);
		pSoundInst.m_fVolume -= decr;
		if( pSoundInst.m_fVolume < 0 )
		{
			pSoundInst.m_fVolume = 0.0f;

			// Callbacks are queued rather than called here so they run after the instance loop,
			// outside the iteration.
			addQueuedCB( pSoundInst.m_szID, "android_onFadeComplete" );
			
			
			pSoundInst.m_bFadeNow = false;
		}
		setSoundTransformWithInst( pSoundInst, pSoundInst.m_fVolume, pSoundInst.m_fPan  );
	}//END updateSoundFade func
	
	/**
	 * Each removal restarts the scan from the beginning, so removing n instances takes n nested
	 * calls.
	 */
	public static void updateRemoveSoundInsts( Boolean bOverrideRemoveMe )
	{
		//Delete sound instances that no longer exist
		try
		{
			for (Map.Entry<String, CSoundInstance> entry : m_SoundInstances.entrySet())
			{
				String key = entry.getKey();
				CSoundInstance baseInst = entry.getValue();
				if( baseInst.m_bRemoveMe || bOverrideRemoveMe )
				{
					stopSound( key );
					m_SoundInstances.remove( key );
					updateRemoveSoundInsts( bOverrideRemoveMe );
					return;
				}
				
			}//END remove instance loop
		}
		catch( ConcurrentModificationException e )
		{
			Log.i("sound", "We successfully caught the ConcurrentModificationException in updateRemoveSoundInsts");
			// A concurrent modification just restarts the pass, which recurses again if it keeps
			// happening.
			updateRemoveSoundInsts( bOverrideRemoveMe );
			return;
		} 
		catch(Exception e)
		{
			Log.i("audio","Exception caught:" + e );
		}
	}//END updateRemoveSoundInsts
	
	public static synchronized void addQueuedCB( String szSoundInst, String szCBName )
	{
		CQueuedCallback newQCB = new CQueuedCallback();
		newQCB.m_szSoundInstanceID = szSoundInst;
		newQCB.m_szFunction = szCBName;
		m_QueuedCBs.add(newQCB);
	}
	
	public static synchronized void updateQueuedCBs()
	{
		//First check that we actually have an array
		if( m_QueuedCBs == null )
			return;
		
		if( m_QueuedCBs.size() == 0 )
			return;
		
		CQueuedCallback queuedCB = null;
		for( int i = 0; i < m_QueuedCBs.size(); i++ )
		{
			queuedCB = m_QueuedCBs.get(i);
			if(queuedCB == null )
				continue;
			
			m_Callback.call1(queuedCB.m_szFunction, queuedCB.m_szSoundInstanceID );
		}
		
		//Clear the whole array because we don't need this array of callbacks anymore
		m_QueuedCBs.clear();
	}
	
	public static CSoundInstance addSoundInstance(String szID, String szSoundPath, CSound sound, float volume, float pan, int loopAmt )
	{
		//Does this sound instance ID already exist? We shouldn't allow multiple uses of the same ID
		CSoundInstance oldInstance = m_SoundInstances.get( szID );
		// Returning the existing instance lets queued plays reuse the entry created on the first
		// request.
		if( oldInstance != null)
			return oldInstance;
		
		//Construct a new instance
		CSoundInstance instance = new CSoundInstance();
		instance.m_pParent = sound;
		instance.m_szID = szID;
		instance.m_fVolume = volume;
		instance.m_fPan = pan;
		instance.m_nLoopAmt = loopAmt;
		
		//Add the instance to our lookup map
		m_SoundInstances.put( szID, instance);
		
		return instance;
	}//END addSoundInstance func
	
	public static void queueSound( int nIndex, String szID, float volume, float pan, int loopAmt )
	{
		CQueuedSound newQueuedSound = new CQueuedSound();
		newQueuedSound.m_nIndex = nIndex;	
		newQueuedSound.m_szID = szID;
		newQueuedSound.m_fVolume = volume;
		newQueuedSound.m_fPan = pan;
		newQueuedSound.m_nLoopAmt = loopAmt;
		
		m_QueuedSounds.add(newQueuedSound);
	}//END queSound func
	
	public static void checkQueuedSounds( int nIndex )
	{
		CQueuedSound qSnd;
		CSound actualSound;

		for( int i = 0; i < m_QueuedSounds.size(); i++ )
		{
			qSnd = m_QueuedSounds.get(i);
			if( qSnd == null )
				continue;
			
			if( qSnd.m_nIndex != nIndex )
				continue;
			
			actualSound = getSoundFromIndex( nIndex );

			if( actualSound == null)
				continue;
			
			String newID = qSnd.m_szID;
			playSound( newID, actualSound.m_szFilePath, qSnd.m_fVolume, qSnd.m_fPan, qSnd.m_nLoopAmt );
			// Entries are only marked here and removed afterwards, because playSound may queue
			// again while this loop is indexing the list.
			qSnd.m_bRemoveMe = true;
		}
		
		removeQueuedSounds();
	}//END checkQueuedSounds func
	
	public static void removeQueuedSounds()
	{
		CQueuedSound qSnd;
		for( int i = 0; i < m_QueuedSounds.size(); i++ )
		{
			qSnd = m_QueuedSounds.get(i);
			if( !qSnd.m_bRemoveMe)
				continue;
			
			// After the removal, indexes shift, so the scan starts over.
			m_QueuedSounds.remove(i);
			removeQueuedSounds();
			return;
		}//END queued sounds loop
	}//END removeQueuedSounds
	
	@Override public void onPause () {
		m_bPaused = true;
		m_SoundPool.autoPause();
		Log.v("sound", "Pausing Sound");
	}
	
	@Override public void onResume () {
		m_bPaused = false;
		m_SoundPool.autoResume();
		Log.v("sound", "Resuming Sound");
	}
	
	@Override public void onDestroy () {
		m_LoopTimer.cancel();
		for( CSoundInstance pSoundInst : m_SoundInstances.values() )
			removeSoundInstanceTimer( pSoundInst );
		m_SoundPool.release();
	}

	public static float getLeftVolume( float volume, float pan)
	{
		return volume - pan;
	}
	
	public static float getRightVolume( float volume, float pan)
	{
		return volume + pan;
	}
	
	public static void printKeys()
	{
	}//END printKeys
	
	class OnRunTask extends TimerTask 
	{
		@Override
		public void run()
		 {
			CAndroidSound.update();
		} //END run
	}//END OnRunTask
	
}//END CAndroidSound class
