package org.velritor.lime;

import java.util.Timer;

/**
 * One playing use of a CSound under the caller's ID, repeated by its timer.
 */
class CSoundInstance
{
	public CSound m_pParent;
	public String m_szID;
	public float m_fVolume;
	public float m_fPan;
	public int m_nLoopAmt;
	public int m_nStreamID;
	public long m_nStartTime;
	public boolean m_bPlaying;
	public boolean m_bRemoveMe;
	public boolean m_bFadeNow;
	public int m_nFadeDuration;
	public Timer m_pRepeatTimer;
}
