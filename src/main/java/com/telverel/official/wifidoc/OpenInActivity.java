/*
 * Starts the main activity from the launching intent with an attachment flag set, then closes
 * itself.
 */
package com.telverel.official.wifidoc;

import android.os.Bundle;

public class OpenInActivity extends StartMimeFileActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	Bundle b = new Bundle();
	b.putBoolean("attachmentfile", true);   
    super.onCreate(b);
    StartMainActivity(getIntent());
    finish();
  }
}
