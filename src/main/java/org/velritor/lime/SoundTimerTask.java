package org.velritor.lime;

import java.util.TimerTask;

/**
 * Fires each time an instance's sound has played through: one loop fewer; while loops remain the
 * instance plays again, after the last one it stops and the game is told it completed.
 */
class SoundTimerTask extends TimerTask
{
	public CSoundInstance m_pSoundInst;

	@Override
	public void run()
	{
		m_pSoundInst.m_nLoopAmt--;
		if( m_pSoundInst.m_nLoopAmt >= 0 )
			CAndroidSound.playSoundInstance( m_pSoundInst );
		else
		{
			CAndroidSound.stopSound( m_pSoundInst.m_szID );
			CAndroidSound.addQueuedCB( m_pSoundInst.m_szID, "android_onPlaybackComplete" );
		}
	}
}
