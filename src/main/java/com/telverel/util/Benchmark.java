package com.telverel.util;

/**
 * Times of the capture loop: its start and end, and how many frames took how long in all.
 */
public class Benchmark {
	private long m_lStartTime = 0;
	private long m_lEndTime = 0;
	private long m_lTotal = 0;
	private int m_nCount = 0;

	public synchronized void setInit() {
		m_lStartTime = 0;
		m_lEndTime = 0;
		m_lTotal = 0;
		m_nCount = 0;
	}

	public synchronized void setStartTime(long lTime) {
		m_lStartTime = lTime;
	}

	public synchronized void setEndTime(long lTime) {
		m_lEndTime = lTime;
	}

	public synchronized void setValue(long lValue) {
		m_lTotal += lValue;
		m_nCount++;
	}
}
