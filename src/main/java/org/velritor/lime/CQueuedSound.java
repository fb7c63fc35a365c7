package org.velritor.lime;

/**
 * A play request made before its sound finished loading.
 */
class CQueuedSound
{
	public int m_nIndex;
	public String m_szID;
	public float m_fVolume;
	public float m_fPan;
	public int m_nLoopAmt;
	public boolean m_bRemoveMe;
}
