/*
 * Collects a receiver's IP address, a display name and a login code, logs the shared WPS client
 * into that device on a background thread, and then opens DocAndPicSelection. onCreate fills the
 * fields either from the device picked on the scan screen (its index arrives in the extras) or
 * from the last saved IP. Through IsShowLoginCode it decides whether the user must type a code or
 * the connection starts by itself from onPostResume. ConnectThread resolves the address, fetches
 * the device announcement when none is cached, logs in, sends BS_DISABLE through ControlBS, saves
 * the IP and bumps a per-device counter in the receiver database. Client and announcement live in
 * static fields on Global and WPSClientAdapter, so this screen and the scan screen share them.
 */
package com.telverel.official.wifidoc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClientExt;
import com.telverel.wps.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Login extends Activity {
	private TextView tvIPAddress;
	private TextView tvLoginName;
	private TextView tvLoginCode;
	private EditText etIPAddress;
	private EditText etLoginName;
	private EditText etLoginCode;
	/**
	 * The dialog the connect thread dismisses; it reads this field rather than its own parameter,
	 * so each caller assigns it before starting the thread.
	 */
	public ProgressDialog pd = null;
	private SharedPreferences m_Settings;
	private Button btnConnect = null;
	/**
	 * Set only in onCreate and cleared on the first onPostResume, so the automatic connection runs
	 * once per creation and not again after a later resume.
	 */
	private boolean bFromCreate = false;
	Intent m_Intent =  null;
	Bundle bundle = null;
	/**
	 * Read from the extras; the value 1, together with a non-empty attachment, makes onCreate skip
	 * login and jump straight to DocAndPicSelection.
	 */
	int  PassLoginCode = 0;
	
	// Index of the selected device in PullDownDeviceScan.device_items
	public static int m_nSelectDeviceIndex = -1;
	/**
	 * Holds the attachment path from the extras; it is passed on to DocAndPicSelection after
	 * login, or immediately when login is skipped.
	 */
	public String attachmentFile = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("AWSENDER","Login:: OnCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sphone2tv_login);
        Global.m_LoginContext = this;

        m_Intent =  getIntent();
        bundle = m_Intent.getExtras();  
        attachmentFile = ""; // clear attachment
        // Any app name containing "airmedia", in any letter case, gets a fixed title here, and the
        // name field is hidden further down.
        if(getString(R.string.app_name).toLowerCase().contains("airmedia")){
        	setTitle("AirMedia");
        }
        // Receive an attachment file path passed in the extras
        if(!(bundle == null)){
        	if (bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE)) != null){
        		attachmentFile = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
        	}
        }
        Log.d("AWSENDER","Login::onCreate attachment = " + attachmentFile);
        //Avoid to do ProgressDlg twice
        bFromCreate = true;
        tvIPAddress = (TextView)findViewById(R.id.TextViewIPAddress);
        etIPAddress = (EditText) findViewById(R.id.EditTextIPAddress);
        tvLoginName = (TextView)findViewById(R.id.TextViewLoginName);
        etLoginName = (EditText) findViewById(R.id.EditTextLoginName);
        tvLoginCode = (TextView)findViewById(R.id.TextViewLoginCode);
        etLoginCode = (EditText) findViewById(R.id.EditTextLoginCode);
        btnConnect = (Button) findViewById(R.id.ButtonConnect);
        m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(getString(R.string.app_name).toLowerCase().contains("airmedia")){
        	if(tvLoginName != null) tvLoginName.setVisibility(View.GONE);
        	if(etLoginName != null) etLoginName.setVisibility(View.GONE);
        }
        
        // The client is created once and kept in Global, so returning to this screen reuses the
        // existing connection object; if construction fails, onCreate returns early without wiring
        // any views.
        if(Global.wpsClient == null){
        	try { 
            	Global.wpsClient = new WPSClientAdapter();
            	// A framebuffer depth of 32 bits per pixel keeps the default colour format; any
            	// other depth switches to 16-bit RGB565.
            	Global.wpsClient.Set16BitFormat( WPSUtilJniWrapper.getFBBPP() == 32 ? 
            			WPSClientExt.CF_DEFAULT : WPSClientExt.CF_16BPP_565 );
            	Global.wpsClient.SetIbQueueSize(0);
            	Global.m_LoginContext = this;
            	Global.bGetJpegDirectly = false;
            }
            catch (WPSException e) {
            	Log.e("AWSENDER","PullDownActivity:: ", e);
                return;
            }
        }

        if(Global.wpsClient != null)
        {
        	//Get the index for a selected device 
        	if(bundle != null) 
        	{
        		// getInt returns 0 for a missing key, so extras without this key select the first
        		// scanned device rather than -1.
        		m_nSelectDeviceIndex = bundle.getInt("SelectDeviceIndex");
        		PassLoginCode = bundle.getInt("PassLoginCode");
            }
        	// An index outside the scanned list falls back to the last successfully connected IP
        	// from preferences, and the field stays editable.
        	if(m_nSelectDeviceIndex < 0 || m_nSelectDeviceIndex >= PullDownDeviceScan.device_items.size()){
          		etIPAddress.setText(m_Settings.getString(this.getString(R.string.PREF_IDX_LASTCONIP), ""));
        	}else{
            	String szIP = PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getIP();
            	etIPAddress.setText(szIP);
            	
            	// Caching the scanned announcement lets ConnectThread skip the capability request
            	// over IP; the field is locked so the IP cannot drift from that announcement.
            	WPSClientAdapter.DevAnnounce = PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce();
            	etIPAddress.setEnabled(false);
        	}
            
            // Fill the login name from the account name
            String szAccountName = getString(R.string.app_name);
            Account[] accounts = AccountManager.get(this).getAccounts();
            // Default name when no Gmail account exists; the suffix is the clock modulo 10000, for
            // example a time ending in ...1234567 gives "Android-4567".
            String szEmail = "Android-"+System.currentTimeMillis()%10000;
            for (Account account : accounts) {
                String str = account.name.toLowerCase();
                if(str.endsWith("@gmail.com")){
                	int index = str.indexOf("@gmail.com");
                	szEmail = account.name.substring(0, index);
                }
            }
        	etLoginName.setText(szEmail);
        	
        	if(IsShowLoginCode())
			{
  				// Caps the code field at four characters.
  				int maxLength = 4;    
			    InputFilter[] fArray = new InputFilter[1];    
			    fArray[0] = new InputFilter.LengthFilter(maxLength);    
			    etLoginCode.setFilters(fArray);
        		
        		etLoginCode.setText("");        		
        		// Focus goes to the code only when a device came from the scan list, because then
        		// the IP is already filled and locked.
        		if(m_nSelectDeviceIndex >= 0)
        		{
        			etLoginCode.requestFocus();
        		}
        	}
        	else
        	{        		
        		// When the device disables login codes, every input and the button are hidden and
        		// the fixed code is filled in; onPostResume then connects without user action.
        		tvIPAddress.setVisibility(View.GONE);
        		etIPAddress.setVisibility(View.GONE);
        		tvLoginName.setVisibility(View.GONE);
        		etLoginName.setVisibility(View.GONE);
        		tvLoginCode.setVisibility(View.GONE);
        		etLoginCode.setVisibility(View.GONE);
        		etLoginCode.setText("5885");
        		btnConnect.setVisibility(View.GONE);
        	}
        	
        	// With an attachment and PassLoginCode set, skip the login view and go directly to the next view.
			if (attachmentFile.length()>0 && PassLoginCode == 1){
	               Log.e("AWSENDER","Login:: attachmentFile = "+attachmentFile+"PassLoginCode="+PassLoginCode);
				System.gc();				
				Intent intent = new Intent();
				Bundle sendBundel = new Bundle();
				sendBundel.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
				intent.putExtras(sendBundel);
				intent.setClass(this, DocAndPicSelection.class);
				attachmentFile = "";
				startActivity(intent);
				finish();
			}
        	
            btnConnect.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					/*Click button to Connect*/
					pd = ProgressDialog.show(Login.this,"", getString(R.string.STR_IDX_CONNECTING));
					ConnectThread(null, getString(R.string.STR_IDX_LOGIN_CONNECT), pd); 
				}
			});
            etLoginCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action connects; returning false lets the keyboard handle the
					// action as usual.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						pd = ProgressDialog.show(Login.this,"", getString(R.string.STR_IDX_CONNECTING));
						ConnectThread(null, getString(R.string.STR_IDX_LOGIN_CONNECT), pd); 
					}
					return false;
				}
			});
        }
        else
        {
        	Log.e("AWSENDER","Login:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
        	finish();
        }
    }

    /**
     * Logs key codes and does nothing for Enter beyond logging; it always returns false so the
     * event is never consumed. This listener is not attached to any view in onCreate.
     */
    View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          Log.i("AWSENDER", "checking event" + event.getKeyCode());
          if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                  Log.i("AWSENDER", "checking event");
          }
          return false;
        }

    };
	
	public boolean onKeyDown(int keyCode, KeyEvent event){   
		Log.i("AWSENDER","first");
		// Back logs the client out of the device before the default handling closes the activity;
		// a logout failure is only printed.
		if (keyCode == KeyEvent.KEYCODE_BACK ){
                Log.i("AWSENDER","onkeyDown Back");
    			try{
    				if(Global.wpsClient != null)
    					Global.wpsClient.Logout();
    			}catch(WPSException e){	
    					e.printStackTrace();
    			}
			return super.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}   
	
    @Override
    protected void onResume() {
        Log.v("AWSENDER","Login:: OnResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.v("AWSENDER","Login:: OnPause()");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.v("AWSENDER","Login:: OnRestart()");
        super.onRestart();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.v("AWSENDER","Login:: OnPostCreate()");
        super.onPostCreate(savedInstanceState);
    }
 
    @Override
    protected void onStart() {
        Log.v("AWSENDER","Login:: OnStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.v("AWSENDER","Login:: OnStop()");
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        Log.v("AWSENDER","Login:: OnPostResume()");
        super.onPostResume();
        
        // Auto-connect applies only when no code is needed; otherwise the user starts the
        // connection with the button or the Done key.
        if ( bFromCreate && !IsShowLoginCode())
        {
            bFromCreate = false;
        	pd = ProgressDialog.show(this,"", getString(R.string.STR_IDX_CONNECTING));
			ConnectThread(null, getString(R.string.STR_IDX_LOGIN_CONNECT), pd);
        }
    }
    
    @Override
	protected void onDestroy() {
		Log.v("AWSENDER","Login:: onDestroy()");
		// Clearing this shared flag on destroy keeps a later screen from seeing a stale value.
		Global.isCalledByConferenceControl = false;
		System.gc();
		super.onDestroy();
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("AWSENDER", "Login::onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * The thread reads the fields' text when it runs, not when it is created, and it reports
	 * failures through Global.MessageBox. The group and name arguments go straight to the Thread
	 * constructor.
	 */
	protected void ConnectThread(ThreadGroup group, String name, final ProgressDialog progressDlg) {
		Thread tThread = new Thread(group, name) {
			@Override
			public void run() {
				// Try to log in device with IP address and display name.
				Log.v("AWSENDER", "Login:: Start ConnectThread...");
				String szLoginCode = "";
				String szLoginName = "";
				// With codes hidden, the field's content is ignored and the fixed code is sent
				// instead.
				if(IsShowLoginCode())
				{
					szLoginCode = etLoginCode.getText().toString();
				}
				else
				{
					// A fixed login code is used when the device disables login codes
					szLoginCode = "5885";
				}
				
				if(IsShowLoginCode())
				{
					szLoginName = etLoginName.getText().toString();
				}
				else
				{
					szLoginName = etLoginName.getText().toString();
				}
				
				String szIP = etIPAddress.getText().toString();

				InetAddress addrDevice;

				try {
					// A name that cannot be resolved aborts before any device traffic; in
					// auto-connect mode the error is shown on the scan screen's context and this
					// invisible screen closes.
					addrDevice = InetAddress.getByName(szIP);
				} catch (UnknownHostException e) {
					pd.dismiss();
					if(!IsShowLoginCode()){
						Global.MessageBox(Global.m_PullDownDeviceScanContext, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN), 0, true, false);
						finish();
						return;
					}
					Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_ERROR_HOSTUNKNOWN), 0, true, false);
					return;
				}

				// Initiate device capability with information of the
				// server (device) thru IP address.
				if ((m_nSelectDeviceIndex < 0) || (m_nSelectDeviceIndex >= PullDownDeviceScan.device_items.size()) || (WPSClientAdapter.DevAnnounce == null)) {
					try {
						InitDeviceCapThruIP(addrDevice);

						// The announcement can override a typed code: a device that reports codes
						// disabled always receives the fixed code.
						if(WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0){
							// A fixed login code is used when the device disables login codes
							szLoginCode = "5885";
						}
						 
					} catch (WPSException e) {
						pd.dismiss();
						// In auto-connect mode the error is shown on the scan screen and this
						// screen closes; otherwise it stays open so the user can correct the IP.
						if(!IsShowLoginCode()){
							Global.MessageBox(Global.m_PullDownDeviceScanContext, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_NOIPADDR), 0, true, false);
							finish();
							return;
						}
						Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_NOIPADDR), 0, true, false);
						return;
					}
				}
				
	
				int app = 30;
				try {
					// Login throws WPSException on failure, so nothing below runs unless the
					// device accepted the login.
					Global.wpsClient.Login(addrDevice, szLoginName, szLoginCode, 20, app, 20, false);

					Global.wpsClient.deviceIP = szIP;
					// ControlBS picks its message from this flag, so setting it true makes it send
					// BS_DISABLE. ControlBS then toggles the flag, and the next line forces it to
					// false whether or not the forward succeeded.
					Global.isBSStatus = true; 
					
					ControlBS(); // sends BS_DISABLE

					Global.isBSStatus = false;
					
					if (pd.isShowing()) {
						pd.dismiss();
					}
					
					// Save the IP address to disk for the next quickly launch.
					SharedPreferences.Editor editor = m_Settings.edit();
					// Saving happens only after a successful login, so onCreate's fallback IP is
					// always one that last connected.
					editor.putString(getString(R.string.PREF_IDX_LASTCONIP), szIP);
					editor.commit();
					
					// Record the connected device in the receiver database
					updateReceiverDataInDB();
					
					Log.v("AWSENDER","Login:: Start Function activity");

					// Check sdcard
					File f = new File("/sdcard");
					// The next screen is opened only when /sdcard exists and can be listed;
					// otherwise an error dialog closes this activity when it is dismissed.
					if(f.exists() && f.listFiles()!=null){
						Intent intent = new Intent();
						Bundle sendBundel = new Bundle();
						// The folder defaults to Global.AWINDFolder when no photo folder
						// preference has been saved.
						String szDefaultFolder = m_Settings.getString(getString(R.string.PREF_IDX_PHOTOFOLDER), Global.AWINDFolder);
						if (attachmentFile.length() > 0)
						{
						  sendBundel.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
						}
						sendBundel.putString("type", "DOC");
						sendBundel.putString("folder", szDefaultFolder);
						
						intent.putExtras(sendBundel);
						intent.setClass(Login.this,  DocAndPicSelection.class);
						startActivity(intent);					
						finish();
					}else{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						};	
						Global.MessageBox(Login.this, getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_SDCARD_NOT_FOUND),dialogClickListener);
					}					
				} catch (WPSException e) {
					pd.dismiss();
					// In auto-connect mode any failure just closes the screen. With the form
					// shown, only this one error code produces a message; other codes dismiss the
					// dialog silently.
					if(!IsShowLoginCode()){
						finish();
					}else{
					// login rejected
					if(e.getErrorCode() == -6528301){
						String mes = "";
						if(getString(R.string.app_name).toLowerCase().contains("airmedia")){
							mes = "Login failed. Please try again.";
						}else{
							// The rejection text echoes the typed name and code between two
							// resource strings.
							mes = getString(R.string.STR_IDX_ERROR_LOGINREJECT1) + etLoginName.getText() + getString(R.string.STR_IDX_ERROR_LOGINREJECT2) + etLoginCode.getText();
						}
						Global.MessageBox(Login.this,getString(R.string.STR_IDX_ERROR), mes , 0, true, false);
					}
					}
				}
			}
		};
		tThread.start();
	}
	
	private void ControlBS( ) {
		
		byte[] BSCmd;
		ByteBuffer replyBuf = ByteBuffer.allocate(128);
		String strSendMessage;
		int commandID = 0;
		
		
		// Sends BS_DISABLE when the flag is true and BS_ENABLE otherwise, as a byte payload in a
		// forwarded message with a fixed command id and a 128-byte reply buffer. The flag is
		// toggled only when the forward succeeds; a failure is logged and the flag is left
		// unchanged.
		if((Global.isBSStatus) == true ) 
			strSendMessage = "BS_DISABLE";
	 	else
	 		strSendMessage = "BS_ENABLE";
            	 
		BSCmd = strSendMessage.getBytes();
		try {
			
			commandID = 16777217;
			Global.wpsClient.ForwardMessage(commandID, BSCmd.length, BSCmd, replyBuf);			
			Global.isBSStatus = !Global.isBSStatus;
		} catch (WPSException e) {
            Log.e("AWSENDER", "ControlBS " + e);
		}
	}
	
	/**
	 * Initializes the device information with the server thru IP.
	 */
	protected void InitDeviceCapThruIP( InetAddress addrDevice ) 
		throws WPSException 
	{
		Log.v("AWSENDER","Login:: InitDeviceCapThruIP()");
		DevAnnounceType DevAnnounce = new DevAnnounceType();
		// The announcement is written into a fresh object and published only if the call returns,
		// so a thrown WPSException leaves the previous WPSClientAdapter.DevAnnounce in place.
		Global.wpsClient.GetDevAnnounceThruIP(addrDevice, DevAnnounce, 5);
		WPSClientAdapter.DevAnnounce = DevAnnounce;
	}
	
	/**
	 * Returns true when no device is selected (-1), or when the selected device has no
	 * announcement or reports codes enabled (Disable_Login_Code == 0). Any exception, such as an
	 * index beyond the list, is caught and yields false, which puts the screen into auto-connect
	 * mode.
	 */
	protected boolean IsShowLoginCode()
	{
		Log.v("AWSENDER","Login:: IsShowLoginCode()");
		boolean bShow = false;
		try{
			if(m_nSelectDeviceIndex == -1)
			{
				bShow = true ;
			}
			else if(PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce() == null)
			{
				bShow = true;
			}
			else
			{
				if(PullDownDeviceScan.device_items.size() == 0)
				{
					bShow = false;
				}
				else
				{
					if(PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce().Disable_Login_Code == 0){
						bShow = true;
					}else{
						bShow = false;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("AWSENDER","Login::IsShowLoginCode" + e);
		}
		return bShow;
	}
	
	
	/**
	 * Stops the image playback on the device.
	 */
	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayDoc();
	}
	
	/**
	 * Stops the image playback on the UI thread and stops ignoring NCC.
	 */
	public void stopPlayDoc() {
		// Posted to the UI thread so callers on any thread can use it; playback is stopped before
		// NCC is no longer ignored.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Global.wpsClient.StopPlayImage();				 
					Global.wpsClient.SetIgnoreNCC(false);
				} catch (WPSException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Keeps one row per (ip, ssid) pair: an existing row has its counter incremented, for example
	 * 3 becomes 4, and a new pair is inserted with counter 1, favorite 0 and the current time as
	 * last. Any error, including a missing announcement, is logged and the login flow goes on.
	 */
	public void updateReceiverDataInDB() {
		Cursor c = null;
		try {
			// The SSID bytes are turned into a String and trimmed, so surrounding whitespace does
			// not create a separate row.
			String ssid = new String(WPSClientAdapter.DevAnnounce.Device_SSID_Name);
			ssid = ssid.trim();
			c = get (new String[]{"ssid", "ip", "counter"}, Global.wpsClient.deviceIP,  ssid);			
			int count = 0;
			if(c.getCount() != 0 && c != null){
				c.moveToFirst();
				
				// Column 2 is counter, the third entry of the column array passed to get.
				count = c.getInt(2);
				ContentValues cv = new ContentValues();
				cv.put("counter", ++count);
				update(cv,  Global.wpsClient.deviceIP,  ssid);		
				
			}else{
				insert(Global.wpsClient.deviceIP, ssid, 0, System.currentTimeMillis(), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		    Log.e("AWSENDER","Login::updateReceiverDataInDB "+e);
		} finally {
			 if (c != null) {
			        c.close();
			  }
		}
	}
		
	
	/**
	 * Runs a DISTINCT query on ReceiverDecvice with ip and ssid bound as arguments, and returns
	 * the cursor already moved to its first row; the caller must close it.
	 */
	public Cursor get(String[] column, String ip, String ssid)
	throws SQLException {
		Cursor mCursor = null;
		
		String clause = "ip = ? and ssid = ?";
		 
		mCursor =
				Global.m_ReceiverDB.query(true, "ReceiverDecvice", column, clause,
				new String[]{String.valueOf(ip), String.valueOf(ssid)}, null, null, null, null);	
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Writes a full row; the last column receives the time passed in, in milliseconds as given by
	 * the caller.
	 */
	public void insert(String ip, String ssid, int favorite, long currentTime, int logincount) {
			ContentValues cv = new ContentValues();
			cv.put("ip", ip);
			cv.put("ssid", ssid);
			cv.put("favorite", favorite);
			cv.put("last", currentTime);
			cv.put("counter",logincount);
			 
			Global.m_ReceiverDB.insert("ReceiverDecvice", null, cv);
	}
		
	public void update(ContentValues cv, String ip, String ssid) {

		String clause = "ip = ? and ssid = ?";
		// Uses the same ip/ssid match as get; the returned row count decides whether success or
		// failure is logged.
		int ret = Global.m_ReceiverDB.update("ReceiverDecvice", cv, clause, new String[]{String.valueOf(ip), String.valueOf(ssid)});

		if (ret > 0) 
			Log.i("AWSENDER", "DeviceListAdapter:: update data success");
		else 
			Log.e("AWSENDER", "DeviceListAdapter:: update data fail");
	}
	

}
