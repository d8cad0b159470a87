/*
 * Opens the private SQLite database "receiver.db" once per process, creates its receiver table if
 * absent, and stores it and the application context in Global.
 */
package com.telverel.official.wifidoc;

import android.app.Application;
import android.util.Log;

/**
 * Opens the receiver database before any screen needs it.
 */
public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("AWSENDER", "MainApplication:: onCreate()");
		Global.m_AppContext = this;
		Global.m_ReceiverDB = openOrCreateDatabase("receiver.db", MODE_PRIVATE, null);
		Global.m_ReceiverDB.execSQL("CREATE TABLE IF NOT EXISTS ReceiverDecvice (ip TEXT, ssid TEXT, favorite INTEGER, last INTEGER, counter INTEGER)");
	}
}
