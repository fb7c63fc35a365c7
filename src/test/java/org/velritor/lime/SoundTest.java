package org.velritor.lime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sound effects (CAndroidSound) and music (CAndroidMusic) as the game plays them, with the
 * system's SoundPool and MediaPlayer under Robolectric; sound files are placeholder assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Pool.class)
public class SoundTest
{
	static final String CLICK = "sounds/click.ogg";
	static final String TUNE = "sounds/tune.ogg";

	/** The system's sound pool: loads give sample ids as on a device, and the native calls are recorded. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool
	{
		final List<String> calls = new CopyOnWriteArrayList<String>();
		int m_nSamples;
		/** When set, the next volume change louder than 0.75 waits here until it is counted down. */
		volatile CountDownLatch m_Hold;
		volatile boolean m_bHeld;

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority)
		{
			calls.add("load");
			return ++m_nSamples;
		}

		@Implementation
		protected int _play(int sample, float left, float right, int priority, int loop, float rate, int id)
		{
			calls.add("play " + sample + " " + left + " " + right);
			return 1;
		}

		@Implementation
		protected void _setVolume(int stream, float left, float right)
		{
			calls.add("volume " + stream + " " + left + " " + right);
			CountDownLatch hold = m_Hold;
			if (hold != null && left > 0.75f)
			{
				m_Hold = null;
				m_bHeld = true;
				try { hold.await(3, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
		}

		@Implementation
		protected void stop(int stream)
		{
			calls.add("stop " + stream);
		}

		@Implementation
		protected void autoPause()
		{
			calls.add("autoPause");
		}

		@Implementation
		protected void autoResume()
		{
			calls.add("autoResume");
		}

		/** The system reports the sample loaded, as it does on the app's looper. */
		void loaded(int sample)
		{
			SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(this, "listener");
			listener.onLoadComplete(CAndroidSound.m_SoundPool, sample, 0);
		}

		List<String> calls(String prefix)
		{
			List<String> found = new ArrayList<String>();
			for (String call : calls)
				if (call.startsWith(prefix))
					found.add(call);
			return found;
		}
	}

	ActivityController<GameActivity> m_App;
	Pool m_Pool;

	@Before
	public void start()
	{
		m_App = Game.start();
		CAndroidSound.setHaxeCB(Game.callback());
		CAndroidMusic.setHaxeCB(Game.callback());
		m_Pool = Shadow.extract(CAndroidSound.m_SoundPool);
	}

	static Map<String, CSoundInstance> instances()
	{
		return ReflectionHelpers.getStaticField(CAndroidSound.class, "m_SoundInstances");
	}

	/** Loads the click with this duration (none when negative) and lets the system finish loading it. */
	void loadClick(int ms)
	{
		if (ms >= 0)
			CAndroidSound.addOggDuration(CLICK, ms);
		CAndroidSound.loadSound(CLICK);
		m_Pool.loaded(1);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (!done.getAsBoolean())
		{
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void loadRegistersAPathOnce()
	{
		CAndroidSound.addOggDuration(CLICK, 120);
		CAndroidSound.loadSound(CLICK);
		CAndroidSound.loadSound(CLICK);
		assertEquals(1, m_Pool.calls("load").size());
		assertEquals(120, CAndroidSound.getSoundFromIndex(1).m_nDuration);
	}

	@Test
	public void playIsQueuedUntilLoadedAndPansTheVolume()
	{
		CAndroidSound.addOggDuration(CLICK, 5000);
		CAndroidSound.loadSound(CLICK);
		CAndroidSound.playSound("early", CLICK, 0.75f, 0.25f, 0);
		CAndroidSound.playSound("never", "sounds/unloaded.ogg", 1, 0, 0);
		assertEquals(0, m_Pool.calls("play").size());

		m_Pool.loaded(1);
		assertEquals(List.of("play 1 0.5 1.0"), m_Pool.calls("play"));
		CAndroidSound.playSound("now", CLICK, 0.5f, -0.25f, 0);
		assertEquals(List.of("play 1 0.5 1.0", "play 1 0.75 0.25"), m_Pool.calls("play"));
		CAndroidSound.stopSound("early");
		CAndroidSound.stopSound("now");
	}

	@Test
	public void soundRepeatsItsLoopsThenTellsTheGame() throws InterruptedException
	{
		loadClick(60);
		long start = System.currentTimeMillis();
		CAndroidSound.playSound("click", CLICK, 1, 0, 2);
		assertArrayEquals(new Object[] { "click" }, Game.await("android_onPlaybackComplete"));
		assertTrue(System.currentTimeMillis() - start >= 180);
		assertEquals(3, m_Pool.calls("play").size());
		waitFor("instance removed", () -> instances().isEmpty());
	}

	@Test
	public void soundWithoutDurationIsTimedAt500ms()
	{
		loadClick(-1);
		long start = System.currentTimeMillis();
		CAndroidSound.playSound("click", CLICK, 1, 0, 0);
		Game.await("android_onPlaybackComplete");
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(1, m_Pool.calls("play").size());
	}

	@Test
	public void soundTransformSetsTheStreamVolumes()
	{
		loadClick(5000);
		CAndroidSound.playSound("click", CLICK, 1, 0, 0);
		CAndroidSound.setSoundTransform("click", 0.5f, 0.25f);
		assertEquals(List.of("volume 1 0.25 0.75"), m_Pool.calls("volume"));
		CAndroidSound.stopSound("click");
	}

	@Test
	public void soundFadesToSilenceThenTellsTheGame()
	{
		loadClick(5000);
		CAndroidSound.playSound("click", CLICK, 1, 0, 0);
		CAndroidSound.fade("click", 200);
		CAndroidSound.fade("click", 60000);
		assertArrayEquals(new Object[] { "click" }, Game.await("android_onFadeComplete"));
		assertEquals(List.of("volume 1 0.75 0.75", "volume 1 0.5 0.5", "volume 1 0.25 0.25", "volume 1 0.0 0.0",
			"volume 1 0.0 0.0"), m_Pool.calls("volume"));
		CAndroidSound.stopSound("click");
	}

	@Test
	public void stopSoundStopsTheStreamAndRemovesTheInstance() throws InterruptedException
	{
		loadClick(100);
		CAndroidSound.playSound("click", CLICK, 1, 0, 5);
		CAndroidSound.stopSound("click");
		assertTrue(m_Pool.calls.contains("stop 1"));
		waitFor("instance removed", () -> instances().isEmpty());
		assertEquals(1, m_Pool.calls("play").size());
		assertTrue(Game.answers("android_onPlaybackComplete").isEmpty());
	}

	@Test
	public void soundsPlayedDuringAnUpdatePassKeepPlaying() throws InterruptedException
	{
		loadClick(5000);
		CAndroidSound.playSound("a", CLICK, 1, 0, 0);
		CAndroidSound.playSound("b", CLICK, 0.5f, 0, 0);
		CAndroidSound.fade("a", 60000);
		CAndroidSound.fade("b", 60000);
		// the update loop is fading "a", in its pass over the instances, when the game plays "c"
		CountDownLatch hold = new CountDownLatch(1);
		m_Pool.m_Hold = hold;
		waitFor("update pass", () -> m_Pool.m_bHeld);
		CAndroidSound.playSound("c", CLICK, 1, 0, 0);
		hold.countDown();
		Thread.sleep(200);
		assertEquals(Set.of("a", "b", "c"), instances().keySet());
		assertTrue(m_Pool.calls("stop").isEmpty());
		for (String id : List.of("a", "b", "c"))
			CAndroidSound.stopSound(id);
	}

	@Test
	public void pauseHoldsSoundsUntilResume()
	{
		loadClick(5000);
		m_App.pause();
		assertTrue(m_Pool.calls.contains("autoPause"));
		CAndroidSound.playSound("paused", CLICK, 1, 0, 0);
		assertEquals(0, m_Pool.calls("play").size());
		m_App.resume();
		assertTrue(m_Pool.calls.contains("autoResume"));
		CAndroidSound.playSound("resumed", CLICK, 1, 0, 0);
		assertEquals(1, m_Pool.calls("play").size());
		CAndroidSound.stopSound("paused");
		CAndroidSound.stopSound("resumed");
	}

	static ShadowMediaPlayer loadTune(int ms)
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
		CAndroidMusic.loadMusic(TUNE);
		return shadowOf(CAndroidMusic.m_pMediaPlayer);
	}

	@Test
	public void musicPlaysItsLoopsThenTellsTheGame()
	{
		ShadowMediaPlayer player = loadTune(100);
		assertEquals(State.PREPARED, player.getState());
		long start = System.currentTimeMillis();
		CAndroidMusic.playMusic(1, 0, 1);
		assertEquals(State.STARTED, player.getState());
		assertArrayEquals(new Object[] { "MUSIC" }, Game.await("android_onPlaybackComplete"));
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertEquals(State.STOPPED, player.getState());
	}

	@Test
	public void musicFadesToSilenceThenTellsTheGame()
	{
		ShadowMediaPlayer player = loadTune(60000);
		CAndroidMusic.playMusic(1, 0, 0);
		long start = System.currentTimeMillis();
		CAndroidMusic.fade(200);
		assertArrayEquals(new Object[] { "MUSIC" }, Game.await("android_onFadeComplete"));
		assertTrue(System.currentTimeMillis() - start >= 150);
		assertEquals(0, player.getLeftVolume(), 0);
		assertEquals(0, player.getRightVolume(), 0);
		CAndroidMusic.stopMusic();
	}

	@Test
	public void musicTransformStopAndActivityPause()
	{
		ShadowMediaPlayer player = loadTune(60000);
		CAndroidMusic.playMusic(1, 0, 0);
		CAndroidMusic.setMusicTransform(0.5f, 0.25f);
		assertEquals(0.25f, player.getLeftVolume(), 0);
		assertEquals(0.75f, player.getRightVolume(), 0);
		m_App.pause();
		assertEquals(State.PAUSED, player.getState());
		m_App.resume();
		assertEquals(State.STARTED, player.getState());
		CAndroidMusic.stopMusic();
		assertEquals(State.STOPPED, player.getState());
	}

	@Test
	public void musicLoopsWaitWhileTheActivityIsPaused() throws InterruptedException
	{
		ShadowMediaPlayer player = loadTune(100);
		CAndroidMusic.playMusic(1, 0, 2);
		m_App.pause();
		Thread.sleep(500);
		assertTrue(Game.answers("android_onPlaybackComplete").isEmpty());
		m_App.resume();
		assertEquals(State.STARTED, player.getState());
		Game.await("android_onPlaybackComplete");
	}

	@Test
	public void pauseAndResumeLeaveALoadedOrStoppedTrackAsItIs()
	{
		ShadowMediaPlayer player = loadTune(60000);
		m_App.pause();
		m_App.resume();
		assertEquals(State.PREPARED, player.getState());
		CAndroidMusic.playMusic(1, 0, 0);
		CAndroidMusic.stopMusic();
		m_App.pause();
		m_App.resume();
		assertEquals(State.STOPPED, player.getState());
	}

	@Test
	public void destroyReleasesThePlayerAndEndsTheUpdateLoops()
	{
		ShadowMediaPlayer player = loadTune(60000);
		CAndroidMusic.playMusic(1, 0, 0);
		m_App.pause().stop().destroy();
		assertEquals(State.END, player.getState());
		for (Timer loop : new Timer[] { CAndroidMusic.m_LoopTimer, CAndroidSound.m_LoopTimer })
			assertThrows(IllegalStateException.class, () -> loop.schedule(new TimerTask() { public void run() { } }, 0));
	}
}
