package com.telverel.pulldown.devicescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.official.wifidoc.Global;
import com.telverel.official.wifidoc.Login;
import com.telverel.official.wifidoc.R;
import com.telverel.wps.CmdClient;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The first screen: finds the receivers on the network and lists their names. A tap on one opens
 * Login for it; "Log in by IP address" opens Login for a typed IP.
 */
public class PullDownDeviceScan extends Activity {
	public static ArrayList<DeviceItem> device_items = new ArrayList<DeviceItem>();

	/** Receivers answer the discovery on one of these ports within this many seconds. */
	static final short DISCOVER_PORT_FROM = 1047;
	static final short DISCOVER_PORT_TO = 1050;
	static final int DISCOVER_TIMEOUT = 2;

	private ArrayAdapter<DeviceItem> m_Adapter;
	private TextView m_tvScanState;
	private boolean m_bScanning = false;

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

		/** The receiver's own name as the list shows it; its IP when it announces none. */
		@Override
		public String toString() {
			String szName = new String(m_DevAnnounce.Custom_Device_Name).trim();
			return szName.length() > 0 ? szName : getIP();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER", "PullDownDeviceScan:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulldown_device_scan);
		Global.m_PullDownDeviceScanContext = this;

		m_tvScanState = (TextView) findViewById(R.id.TextViewScanState);
		ListView lvDevices = (ListView) findViewById(R.id.ListViewDevices);
		m_Adapter = new ArrayAdapter<DeviceItem>(this, android.R.layout.simple_list_item_1, device_items);
		lvDevices.setAdapter(m_Adapter);
		lvDevices.setEmptyView(m_tvScanState);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StartLogin(position);
			}
		});
		findViewById(R.id.ButtonScan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Scan();
			}
		});
		findViewById(R.id.ButtonLoginByIP).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartLogin(-1);
			}
		});
		Scan();
	}

	@Override
	protected void onDestroy() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onDestroy()");
		if (Global.m_PullDownDeviceScanContext == this)
			Global.m_PullDownDeviceScanContext = null;
		super.onDestroy();
	}

	/** Login for device_items[nIndex], or for a typed IP when nIndex is -1. */
	private void StartLogin(int nIndex) {
		Intent intent = new Intent(this, Login.class);
		intent.putExtra("SelectDeviceIndex", nIndex);
		startActivity(intent);
	}

	/** Discovers the receivers off the UI thread, then shows them in place of the last list. */
	private void Scan() {
		if (m_bScanning)
			return;
		m_bScanning = true;
		m_tvScanState.setText(R.string.STR_IDX_SCANNING);
		new Thread("DeviceScan") {
			@Override
			public void run() {
				final Vector<DevAnnounceType> vecDevAnnounce = new Vector<DevAnnounceType>();
				try {
					new CmdClient().DeviceDiscover(vecDevAnnounce, false, false, DISCOVER_PORT_FROM, DISCOVER_PORT_TO,
							DISCOVER_TIMEOUT);
				} catch (WPSException e) {
					Log.e("AWSENDER", "PullDownDeviceScan:: Scan " + e.getMessage());
				}
				runOnUiThread(new Runnable() {
					public void run() {
						m_bScanning = false;
						device_items.clear();
						for (DevAnnounceType announce : vecDevAnnounce)
							device_items.add(new DeviceItem(announce));
						m_Adapter.notifyDataSetChanged();
						m_tvScanState.setText(R.string.STR_IDX_NO_RECEIVER);
					}
				});
			}
		}.start();
	}
}
