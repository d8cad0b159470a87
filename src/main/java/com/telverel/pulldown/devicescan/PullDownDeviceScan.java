package com.telverel.pulldown.devicescan;

import android.app.Activity;

import com.telverel.wps.DevAnnounceType;

import java.util.ArrayList;

/**
 * SKELETON: filled by issue 3.
 */
public class PullDownDeviceScan extends Activity {
	public static ArrayList<DeviceItem> device_items = new ArrayList<DeviceItem>();

	public static class DeviceItem {
		private final DevAnnounceType m_DevAnnounce;

		public DeviceItem(DevAnnounceType announce) {
			m_DevAnnounce = announce;
		}

		public String getIP() {
			return m_DevAnnounce.addrDevice.getHostAddress();
		}

		public DevAnnounceType getDevAnnounce() {
			return m_DevAnnounce;
		}
	}
}
