package org.velritor.lime;

/**
 * A sound loaded into CAndroidSound's SoundPool, keyed by its asset path.
 */
class CSound
{
	public int m_nIndex;
	public String m_szFilePath;
	public int m_nDuration;
	public boolean m_bLoaded;
}
