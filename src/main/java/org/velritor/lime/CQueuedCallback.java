package org.velritor.lime;

/**
 * Plain holder pairing an instance ID string with a function name.
 */
class CQueuedCallback
{
	public String m_szSoundInstanceID;
	public String m_szFunction;

}
