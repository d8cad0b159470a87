package com.telverel.wps;

/**
 * Keeps the one capture engine of the process, made on first use.
 */
public class DLCapPool {
	private DLCapCore m_DLCapCore = null;

	public synchronized DLCapCore Get() {
		if (m_DLCapCore == null)
			m_DLCapCore = new DLCapCore();
		return m_DLCapCore;
	}
}
