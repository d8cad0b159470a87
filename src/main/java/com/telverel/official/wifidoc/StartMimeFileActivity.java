package com.telverel.official.wifidoc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * SKELETON: filled by issue 4.
 */
public class StartMimeFileActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void StartMainActivity(Intent intent) {
	}
}
