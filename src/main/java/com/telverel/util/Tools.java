/*
 * Picks and starts a screen-capture method for the native layer and readies the device for it.
 * initCapMethod is the entry: unless a virtual screen is asked for, it reads the app's own owner
 * from ps to choose sh or su, kept in the shared SHELL_COMMAND and bSignPlatformKey.
 * prepareFBServer then applies per-model flags from configDevices and tries the framebuffer, a
 * Tegra type or the awscreencap helper process, each by SetFBServerType followed by InitFB.
 * installCapMethodForGingerbreadAbove copies the helper and keyboard file from raw resources, and
 * static fields carry the capture settings and the helper's launch shell between calls.
 */
package com.telverel.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telverel.official.wifidoc.R;
import com.telverel.wps.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class Tools
{
	private static final String tag = "AWSENDER";
	
	/* Read from FB_SERVER_FB0 first */
	private static boolean bAlwaysReadFBFirst	= false;
	/* Force to use FB_SERVER_SF */
	private static boolean bForceToUseSF		= false;
	
	/**
	 * Server type codes handed to WPSUtilJniWrapper.SetFBServerType; prepareFBServer and
	 * prepareSFFBServer choose among them.
	 */
	private static final int FB_SERVER_FB0		= 0;
	private static final int FB_SERVER_SF		= 1;
	private static final int FB_SERVER_TEGRA	= 2;
	private static final int FB_SERVER_VIRTUAL	= 3;
	
	/**
	 * The virtual screen case returns true after only setting the type; otherwise the result is
	 * whatever prepareFBServer reports. The owner lookup has to come first, because
	 * prepareFBServer and the methods it calls read SHELL_COMMAND and bSignPlatformKey.
	 */
	public static boolean initCapMethod(Context context, boolean bIsVirtualScreenEnabled) {
		boolean bIsSucceed = false;
		
		if(bIsVirtualScreenEnabled) {
			WPSUtilJniWrapper.SetFBServerType(FB_SERVER_VIRTUAL);
			bIsSucceed = true;
		} else {
			String packageName = context.getPackageName();
			StringBuffer szUser = new StringBuffer();
			// getProcInfoByName appends the owner column of the first matching ps line; if no line
			// matches, szUser stays empty and the app is treated as a common app that needs su.
			getProcInfoByName(packageName, context, szUser);
			
			// Example: a ps line starting "system 1234 ..." puts "system" into szUser, so later
			// commands run through plain sh instead of su.
			if (szUser.toString().equalsIgnoreCase("system")) {
				Log.d(tag,"Tools:: app is running as system.");
				bSignPlatformKey = true;
				SHELL_COMMAND = "sh";
			} else {
				Log.d(tag,"Tools:: app is running as common app. Need root.");
				bSignPlatformKey = false;
				SHELL_COMMAND = "su";
			}
			
			bIsSucceed = prepareFBServer(context);
		}
		
		return bIsSucceed;		
	}
	
	/**
	 * Always returns true, and does nothing when ps shows no awscreencap. Otherwise the native
	 * server is stopped first, then after a 500 ms pause the shell that launched the helper is
	 * sent exit.
	 */
	public static boolean releaseCapMethod(Context context) {
		if(Tools.isFBServerRunning(context)) {	
			WPSUtilJniWrapper.StopFBServer();
			
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {Log.e(tag,"Tools:: "+e);}
			
			Tools.closeScreencapShell();
		}
		
		return true;
	}

	/**
	 * For Android 2.3(GingerBread) above,
	*/
	public static void installCapMethodForGingerbreadAbove(Context context){
		Log.v(tag, "installCapMethodForGingerbreadAbove()");
		// Build.VERSION.SDK is the API level as a string; Integer.valueOf throws
		// NumberFormatException if it is not numeric, and that is not caught here.
		int SDKVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
    	// Each API band gets its own helper build, all written under the same name awscreencap in
    	// the files directory: levels 10 to 13, 14 to 16, and 17 and up. Below 10 nothing is
    	// copied, and the method returns before the keyboard file and chmod steps.
    	if (SDKVersion >= 10 && SDKVersion < 14) {
    		int resourceID = R.raw.awscreencap;
    		String outPathAWSendCap = context.getFilesDir().getAbsolutePath();
    		copyBinary(context, resourceID, outPathAWSendCap+"/awscreencap");
    	} else if (SDKVersion >= 14 && SDKVersion <= 16) {
    		int resourceID = R.raw.awscreencap_ics;
    		String outPathAWSendCap = context.getFilesDir().getAbsolutePath();
    		copyBinary(context, resourceID, outPathAWSendCap+"/awscreencap");
    	} else if (SDKVersion >= 17) {
    		int resourceID = R.raw.awscreencap_jb42;
    		String outPathAWSendCap = context.getFilesDir().getAbsolutePath();
    		copyBinary(context, resourceID, outPathAWSendCap+"/awscreencap");
    	} else {
    		return;
    	}
    	{
    		// This block is reached only when one of the helper branches above matched.
    		int resourceID = R.raw.qwerty_awind;
    		String outPathQwertyAwind = context.getFilesDir().getAbsolutePath();
    		copyBinary(context, resourceID, outPathQwertyAwind+"/qwerty_awind.idc");
    	}
    	// One sh process receives all the chmod lines and then exit, and waitFor blocks until it
    	// ends; the exit status is not checked. The helper and busybox get 755 so they can be run,
    	// and the .idc file gets 644. busybox is not among the files this method copies.
    	try {
        	Process shAllow = Runtime.getRuntime().exec("sh");
			OutputStream osAllow = shAllow.getOutputStream();
			
			String cmdAllow = "chmod 755 "+context.getFilesDir().getAbsolutePath()+"/awscreencap";
			writeCommand(osAllow, cmdAllow);
			cmdAllow = "chmod 755 "+context.getFilesDir().getAbsolutePath()+"/busybox";
			writeCommand(osAllow, cmdAllow);
			cmdAllow = "chmod 644 "+context.getFilesDir().getAbsolutePath()+"/qwerty_awind.idc";
			writeCommand(osAllow, cmdAllow);
			writeCommand(osAllow, "exit");
			osAllow.close();
			shAllow.waitFor();
        } catch(IOException e) {
        	Log.e(tag, e.getMessage());
        } catch(Exception e) {
        	Log.e(tag, e.getMessage());
        }
	}
	
	/**
	 * Capture size levels; setSFMaxResolution snaps any request to one of these four.
	 */
	public static final int RES_HIGH_VALUE	= 800;
	public static final int RES_VERYHIGH_VALUE	= 960;
	public static final int RES_MEDIUM_VALUE	= 640;
	public static final int RES_LOW_VALUE	= 480;
	public static final int DEF_SF_MAX_FPS= 30;
	public static final int DEF_SF_QUEUE_SIZE = 1;
	
	/**
	 * These are read only when prepareSFFBServer starts the helper and passes them on its command
	 * line, so a helper that is already running keeps the values it was started with.
	 */
	private static int mSFMaxResolution = RES_HIGH_VALUE;
	private static int mSFMaxFPS= DEF_SF_MAX_FPS;
	private static int mSFQueueSize = DEF_SF_QUEUE_SIZE;
	
	/**
	 * Rounds down to the nearest level, with 960 as the ceiling and 480 as the floor. Example: 900
	 * is below 960 but at least 800, so 800 is stored and returned; 1280 gives 960, and 300 falls
	 * through to 480.
	 */
	public static int setSFMaxResolution(int resValue) {
		if (resValue >= RES_VERYHIGH_VALUE) {
			mSFMaxResolution = RES_VERYHIGH_VALUE;
		} else if (resValue >= RES_HIGH_VALUE) {
			mSFMaxResolution = RES_HIGH_VALUE;
		} else if (resValue >= RES_MEDIUM_VALUE) {
			mSFMaxResolution = RES_MEDIUM_VALUE;
		} else {
			mSFMaxResolution = RES_LOW_VALUE;
		}
		return mSFMaxResolution;
	}
	
	/**
	 * No range check here or in setSFQueueSize: the value is stored as given and later formatted
	 * into the helper's command line.
	 */
	public static int setSFMaxFPS(int fps) {
		mSFMaxFPS = fps;
		return mSFMaxFPS;
	}
	public static int setSFQueueSize(int size) {
		mSFQueueSize = size;
		return mSFQueueSize;
	}
	
	/**
	 * Added as the last helper argument only on API 17 and up, so it must be set before
	 * startFBServer runs to reach the helper.
	 */
	public static int mDisplayId = 0;
	
	/**
	 * Try to change the permission of /dev/graphics/fb0, 
	 * if the screen capture can not be called directly.
	 * WindWPS requires the reading and writing permissions for the fb0.
	 * 
	 * @return true - Success to enable the permission of /dev/graphics/fb0. 
	 */
	static boolean TryToEnableScreen(Context context, String shell_command) {
		// Returns true at once if the framebuffer is already readable, and false if the file does
		// not exist. Otherwise a first shell that only runs exit checks that shell_command starts
		// and exits with status 0. Only then does a second shell chmod the device to 664, after
		// which readability is polled.
		Log.v(tag, "Tools:: TryToEnableScreen()");
		boolean bIsOK = false;
		
		try {
			boolean bCanRead = false;	
    		// configDevices may have switched Global.FB_DEF_PATH to fb2 on some models, so this
    		// check follows that choice.
    		File FileFB0 = new File(Global.FB_DEF_PATH);
    		
    		bCanRead = FileFB0.canRead();
    		if(bCanRead) {
    			// Can read/write fb0.
    			bIsOK = true;
    			return bIsOK;
    		} else if(!FileFB0.exists()) {
    			bIsOK = false;
    		} else {
    			Log.i(tag, "Tools:: Can't read/write fb0. Try to change the permission.");
    			// Can't read/sign-write fb0. Try to root to change the permission.
	        	Process SULibIF = Runtime.getRuntime().exec(shell_command);		
				OutputStream os = SULibIF.getOutputStream();
				
				String cmdSU = "exit";	
				writeCommand(os, cmdSU);
				os.flush();
				os.close();	
				
				// A nonzero status, for example when su is refused, skips the chmod and returns
				// false.
				int suExitValue = SULibIF.waitFor();
				if(suExitValue == 0) {
					// Allow WPS to read/write the framebuffer. 
					Process SULibIF2Allow = Runtime.getRuntime().exec(shell_command);
					os = SULibIF2Allow.getOutputStream();
					String cmdAllow = "chmod 664 " + Global.FB_DEF_PATH;
					Log.d(tag, cmdAllow);
					writeCommand(os, cmdAllow);
					os.flush();
					
					String cmdExit = "exit";
					writeCommand(os, cmdExit);
					os.flush();
					os.close();
					
					// The chmod shell is not waited for, so readability is polled instead: timeout
					// counts 30 down to 1 with a 1000 ms sleep after each failed check, about 30 s
					// at most.
					int timeout = 30;
					while(timeout-- > 0) {
						bIsOK = FileFB0.canRead();
						if(bIsOK)
							break;
						
						TimeUnit.MILLISECONDS.sleep(1000);
					}
				} else {
					bIsOK = false;
				}
    		}		
        } catch (Exception e) {
        	// Any exception, including an interrupted sleep, is logged and the method returns
        	// false, since a true result would already have ended the loop.
        	Log.e(tag, "Tools:: ", e);
        }
        
        return bIsOK;
	}
	
	/**
	 * Try to change the permission of /dev/uinput and idc config file.
	 * WindWPS requires the reading and writing permissions for the /dev/uinput.
	 *
	 * @return true - Success to enable the permission of /dev/uinput and idc config file. 
	 */
	static boolean TryToEnableInput(Context context, String shell_command) {
		// All commands go to one shell_command process. The result is true only if that shell
		// exits with status 0; exit with no argument returns the status of the last command run,
		// so earlier steps are not checked one by one.
		Log.v(tag, "Tools:: TryToEnableInput()");
		boolean bIsOK = false;
		
		try {
			Process su = Runtime.getRuntime().exec(shell_command);
			DataOutputStream os = new DataOutputStream(su.getOutputStream());
			
			// Only this app's user gets the device; its group keeps its access.
			String cmd = "chown " + android.os.Process.myUid() + " /dev/uinput\nchmod 660 /dev/uinput\n";
			os.writeBytes(cmd);
			os.flush();
			
			// The keyboard layout is installed into /system only when it is missing or empty. That
			// needs /system remounted read-write around the copy and set back to read-only
			// afterwards. The source file is the one installCapMethodForGingerbreadAbove copied
			// into the files directory.
			File idcConf = new File("/system/usr/idc/qwerty_awind.idc");
			if(!idcConf.exists() || idcConf.length() == 0) {
				cmd = "mount -o remount,rw /system\n";
				os.writeBytes(cmd);
				os.flush();
				cmd = "cat " + context.getFilesDir().getAbsolutePath()+"/qwerty_awind.idc > /system/usr/idc/qwerty_awind.idc\n";
				os.writeBytes(cmd);
				os.flush();
				cmd = "chmod 644 /system/usr/idc/qwerty_awind.idc\n";
				os.writeBytes(cmd);
				cmd = "mount -o remount,ro /system\n";
				os.writeBytes(cmd);
				os.flush();			
			}
			
			cmd = "exit\n";
			os.writeBytes(cmd);
			os.flush();
			
			os.close();
			
			// waitFor blocks until the shell has run every queued line and exited.
			bIsOK = (su.waitFor() == 0);
		} catch (Exception e) {
			Log.e(tag, "Tools:: ", e);
		}
		
		return bIsOK;
	}
	
	
	/**
	 * The newline makes the shell run the text as one command line. Encoding as ASCII turns any
	 * non-ASCII character into '?'. Callers flush and close the stream themselves, and writing
	 * exit is what ends the shell.
	 */
	static void writeCommand(OutputStream os, String command) throws Exception {
		String line = command + "\n";
		os.write(line.getBytes("ASCII"));	
	}
	
	/**
	 * Check if the application has root permission. 
	 * 
	 * @return true - have root permission.
	 */
	 static boolean hasRootPermission() {
		 // Only checks whether an su file exists in /system/bin or /system/xbin; it does not run
		 // it, so it cannot tell whether root will be granted.
		 boolean rooted = true;
		 
		 try {
	        File su = new File("/system/bin/su");
	        if(!su.exists()) {
	            su = new File("/system/xbin/su");
	            if(!su.exists()) {
	                rooted = false;
	            }
	        }
		 } catch(Exception e) {
			 Log.e(tag, "Tools:: hasRootPermission: Can't obtain root : " + e);
			 rooted = false;
		 }
		 
	     return rooted;
	}
	 
	/**
	 * Check if the application has executable file. 
	 *
	 * @param filename - file name.
	 * @return true - file exists.
	 */	 
	 static boolean hasExecutable(String filename) {
		 // Looks in /system/bin, then /system/xbin, and returns true as soon as either file
		 // exists. It returns false otherwise or on any exception. Only existence is checked, not
		 // execute permission.
		 boolean hasExecutable = true;
		 
		 try {
			File f = new File("/system/bin/" + filename);
			if(f.exists()) {
				return hasExecutable;
			} else {
				f = new File("/system/xbin/" + filename);
				if(f.exists()) {
					return hasExecutable;
				}
			}
		 } catch(Exception e) {
			// Ignore
		 }
		 
		 return false;
	}
	
	/**
	 * Check if the platform includes a Nvidia card. 
	 *
	 * @return true - Nvidia card exists.
	 */	 
	static boolean isTegraPlatform(Context context) {
		// Reads /proc/cpuinfo with the system cat, or with a cat in the files directory when none
		// is found, and returns true once the text contains one of four markers, compared in lower
		// case. Lines are joined without separators, so a marker can also match across a line
		// break.
		boolean bIsTegra = false;
		String strLine = "";
		String strRet = "";

		try {
			if(hasExecutable("cat")) {
				Process sh = Runtime.getRuntime().exec("cat /proc/cpuinfo");
				InputStream is = sh.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
		
				// strRet grows by one line each pass and is lowercased again for each check, so
				// the scan stops at the first line that brings in a marker.
				while( (strLine = br.readLine()) != null ) {
					strRet = strRet + strLine;
					if(strRet.toLowerCase().indexOf("tegra")>0 ||
					   strRet.toLowerCase().indexOf("ventana")>0 ||
					   strRet.toLowerCase().indexOf("nvidia")>0 ||
					   strRet.toLowerCase().indexOf("olympus")>0 )
					{
						bIsTegra = true;
						break;
					}
				}
				isr.close();
				is.close();
			} else {
				Process sh = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath() + "/cat /proc/cpuinfo");
				InputStream is = sh.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				while( (strLine = br.readLine()) != null ) {
					strRet = strRet + strLine;
					if(strRet.toLowerCase().indexOf("tegra")>0 ||
					   strRet.toLowerCase().indexOf("ventana")>0 ||
					   strRet.toLowerCase().indexOf("nvidia")>0 ||
					   strRet.toLowerCase().indexOf("olympus")>0 )
					{
						bIsTegra = true;
						break;
					}
				}
				isr.close();
				is.close();
			}			
		} catch(IOException e) {
			Log.e(tag, "Tools:: isTegraPlatform():" + e);	
		} catch(Exception e) {
			Log.e(tag, "Tools:: isTegraPlatform():" + e);	
		}
		
	    Log.i(tag, "Tools:: isTegraPlatform:: " + bIsTegra);	        
	    return bIsTegra;
	}
	
	/**
	 * Runs ps, or busybox ps w from the files directory when no system ps exists, and returns true
	 * if the accumulated output contains awscreencap. The ps process is destroyed after reading,
	 * and any exception is logged and gives false.
	 */
	static boolean isFBServerRunning(Context context) {
		boolean bIsRunning = false;
		String strLine = "";
		String strRet = "";
		
		try {
			Process sh;		
			if(hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");
			} else {
				sh = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath()+"/busybox ps w");
			}
			InputStream is = sh.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
				
			while( (strLine = br.readLine()) != null ) {
				strRet = strRet + strLine;	                        
				if(strRet.indexOf("awscreencap")>0) {
					bIsRunning = true;
					break;
				}
			}	
			isr.close();
			is.close();
			sh.destroy();
		} catch(IOException e) {
			Log.e(tag, "Tools:: isFBServerRunning():" + e);	
		} catch(Exception e) {
			Log.e(tag, "Tools:: isFBServerRunning():" + e);	
		}
		
	    Log.d(tag, "Tools:: isFBServerRunning = " + bIsRunning);	        
	    return bIsRunning;
	}

	/**
	 * Parse the pid and the user name of a process by process name. 
	 * 
	 * @param processName - Process name.
	 * @param szUser - Receives the user name of the process.
	 * @return pid of the process, or 0 if it is not found.
	 */
	public static int getProcInfoByName(String processName, Context context, StringBuffer szUser) {
		// The first line whose addition makes the accumulated text contain processName is split on
		// whitespace: column 0 is the user and column 1 the pid. Example: "u0_a45 2101 130 ...
		// <package>" gives pid 2101 and user u0_a45. If nothing matches or the pid is not a
		// number, 0 is returned, and szUser is appended to only after the pid parses.
		int pid = 0;
		String strLine = "";
		String strRet = "";
		
		try {
			Process sh;		
			if(hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");
			} else {
				sh = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath()+"/busybox ps w");
			}
			InputStream is = sh.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
				
			while( (strLine = br.readLine()) != null ) {
				strRet = strRet + strLine;	                        
				if(strRet.indexOf(processName)>0) {
					Log.d(tag, strLine);
					String[] szInfo = strLine.split("\\s+");
					pid = Integer.valueOf(szInfo[1].trim()).intValue();
					szUser.append(szInfo[0].trim());
					break;
				}
			}	
			isr.close();
			is.close();
		} catch(IOException e) {
			Log.e(tag, "Tools:: getPidByProcessName():" + e);	
		} catch(Exception e) {
			Log.e(tag, "Tools:: getPidByProcessName():" + e);	
		}
		
	    return pid;
	}
	
	/**
	 * Shell that launched the helper. startFBServer sets it and closeScreencapShell sends it exit;
	 * it is not set back to null afterwards.
	 */
	static Process shScreencap = null;
	
	/**
	 * A first shell that only runs exit checks that shell_command starts with status 0. After
	 * that, a second shell is kept in shScreencap and given one line that runs the helper under
	 * busybox nice. True is returned once that line is written, without waiting for the helper;
	 * prepareSFFBServer checks ps for it. The shell's stream stays open until closeScreencapShell.
	 */
	static boolean startFBServer(Context context, int maxAllowedSize, int SFMaxFPS, int SFQueueSize, int priority, String shell_command) {
		boolean bIsOK = false;
		
		try {
			Process SULibIF = Runtime.getRuntime().exec(shell_command);		
			OutputStream os = SULibIF.getOutputStream();
			
			String cmdExit = "exit";
			writeCommand(os, cmdExit);
			os.flush();
			os.close();
			
			int suExitValue = SULibIF.waitFor();
			if(suExitValue == 0) {
				/*
				 * Start awscreencap and have WPS use this executable to capture
				 * the screen.
				 */
				shScreencap = Runtime.getRuntime().exec(shell_command);
				os = shScreencap.getOutputStream();
				String cmdNice = context.getFilesDir().getAbsolutePath()+"/busybox nice -n "+priority+" ";
				// Example: size 800, fps 30, queue 1 and priority 19 give "<files>/busybox nice -n
				// 19 <files>/awscreencap 800 800 30 1", plus " 0" for display 0 on API 17 and up.
				// The size is passed twice.
				String cmdRun = context.getFilesDir().getAbsolutePath()+"/awscreencap "+maxAllowedSize+" "+maxAllowedSize+" "+SFMaxFPS+" "+SFQueueSize;
				String cmd = cmdNice + cmdRun;
				if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 17) {
					cmd = cmd + " " + mDisplayId;
				}
				Log.d(tag, cmd);
				
				writeCommand(os, cmd);
				os.flush();
				bIsOK = true;
			}
		} catch(IOException e) {
			Log.e(tag, "Tools:: startFBServer():" + e);	
		} catch(Exception e) {
			Log.e(tag, "Tools:: startFBServer():" + e);
		}
		
		return bIsOK;
	}
	
	/**
	 * Sends exit to the helper's launch shell and closes its input. Errors are only logged, and
	 * nothing happens if startFBServer never created the shell.
	 */
	static void closeScreencapShell() {
		// Close this process.
		if(shScreencap != null) {		
			OutputStream os = shScreencap.getOutputStream();
			try {
				String cmd = "exit";
				writeCommand(os, cmd);
				os.flush();
				os.close();
			} catch (Exception e) {
				Log.e(tag, "Tools:: closeScreencapShell");
			}
		}
	}
	
	/**
	 * In one shell_command shell it sends a plain killall and then killall -KILL for awscreencap,
	 * using busybox from the files directory when no system killall is found. The shell is not
	 * waited for, so the helper may still be alive when this returns; StopRunningFBServer pauses
	 * 400 ms after calling it.
	 */
	static void stopFBServer(Context context, String shell_command) {
		Log.v(tag, "Tools:: stopFBServer(): Force to kill old running server.");
		try {
			Process SULibIF = Runtime.getRuntime().exec(shell_command);
			OutputStream os = SULibIF.getOutputStream();
			
			if(hasExecutable("killall")) {
				String cmd = "killall awscreencap";
				writeCommand(os, cmd);
				cmd = "killall -KILL awscreencap";
				writeCommand(os, cmd);
			} else {
				String cmd = context.getFilesDir().getAbsolutePath()+"/busybox killall awscreencap";
				writeCommand(os, cmd);
				cmd = context.getFilesDir().getAbsolutePath()+"/busybox killall -KILL awscreencap";
				writeCommand(os, cmd);
			}
			
			String cmdExit = "exit";
			writeCommand(os, cmdExit);
			os.flush();
			os.close();
		} catch(IOException e) {
			Log.e(tag, "Tools:: stopFBServer()" + e);	
		} catch(Exception e) {
			Log.e(tag, "Tools:: stopFBServer()" + e);	
		}
	}
	
	/**
	 * Acts only on API 10 and up, and only when ps shows the helper. It uses the shell chosen by
	 * initCapMethod; before that has run, SHELL_COMMAND still holds its default su.
	 */
	public static void StopRunningFBServer(Context context) {
		int SDKVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		if (SDKVersion >= 10) {
			Boolean bIsFBServerRunning = Tools.isFBServerRunning(context);
			if(bIsFBServerRunning) {
				Tools.stopFBServer(context, SHELL_COMMAND);
				try {
					TimeUnit.MILLISECONDS.sleep(400);
				} catch (Exception e) {
					Log.e(tag,"MainApplication:: "+e);
				}
			}
		}
	}
	
	/**
	 * Set by initCapMethod from the process owner: true means the app runs as system and commands
	 * use sh, false means su.
	 */
	static boolean bSignPlatformKey	= false;
	static String SHELL_COMMAND = "su";
	
	/**
	 * Applies per-device overrides from Build.MODEL and Build.BRAND before any capture attempt,
	 * then hands the framebuffer path, possibly changed, to the native side. Order matters: the
	 * mi-one plus check applies only if nothing earlier set bAlwaysReadFBFirst, and the galaxy
	 * nexus check runs last, so on API 14 and up it clears that flag and forces the helper. Apart
	 * from that case, flags are only ever set here, so repeated calls keep earlier values.
	 */
	static void configDevices() {
		int SDKVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		
		if (android.os.Build.MODEL.toLowerCase().contains("hi3716") 
			||	android.os.Build.MODEL.toLowerCase().contains("godbox")) {
			Global.FB_DEF_PATH = "/dev/graphics/fb2";
		}
		
		// Preferring the framebuffer also stops prepareFBServer from switching to the helper first
		// on API 14 and up.
		if (Global.bUseHisiJpegCap || Global.bUseHisi264) {
			bAlwaysReadFBFirst = true;
		}
		
		if (bAlwaysReadFBFirst == false) {
			if (android.os.Build.MODEL.toLowerCase().contains("mi-one plus")) {
				bForceToUseSF = true;
			}
		}
		
		if (android.os.Build.MODEL.toLowerCase().startsWith("wm") &&
			android.os.Build.BRAND.equalsIgnoreCase("wondermedia")) {
			bAlwaysReadFBFirst = true; 
		}
		
		if (android.os.Build.MODEL.toLowerCase().contains("galaxy nexus")) {
			if (SDKVersion >= 14) {
				bAlwaysReadFBFirst = false;
				bForceToUseSF = true;
				WPSUtilJniWrapper.SetFBServerType(FB_SERVER_SF);
			}
		}
		
		WPSUtilJniWrapper.SetFBPath(Global.FB_DEF_PATH);
	}
	
	/**
	 * As system, the framebuffer is tried first and the helper is the fallback, but on API 14 and
	 * up the helper goes first unless bAlwaysReadFBFirst is set. As a common app, Tegra devices
	 * below API 11 try the Tegra type first; otherwise root makes the framebuffer readable and the
	 * same order follows, and if that fails only the helper is tried on API 10 and up. Example: a
	 * common app on API 16 with no flags skips Tegra, gets the framebuffer readable, sets
	 * bForceToUseSF, and starts the helper.
	 */
	static boolean prepareFBServer(Context context) {
		boolean bIsScreenCapOK = false;
		int SDKVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();

		configDevices();
		
		if(bSignPlatformKey) {
			Log.i(tag, "Tools:: prepareFBServer " + "This is an apk for signing platform key to enable SF server using on 2.3.3 or later.");			
			WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
			
			if(bAlwaysReadFBFirst == false) {
				if (SDKVersion >= 14) {
					bForceToUseSF = true;
				}
			}
			if(bForceToUseSF == false) {
					// A result of 0 or more counts as success; any negative value is a failure.
					if(WPSUtilJniWrapper.InitFB() >= 0) {
						// Initial capturing screen successfully.
						bIsScreenCapOK = true;
						Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
					} else {
						Log.w(tag, "Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
						bIsScreenCapOK = prepareSFFBServer(context);
						if(!bIsScreenCapOK) {
							Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
							// prepareSFFBServer may have left the type at SF, so FB0 is set again
							// before this retry.
							WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
							if(WPSUtilJniWrapper.InitFB() >= 0) {
								bIsScreenCapOK = true;
								Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
							}
						}		
					}
			} else {
				Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
				bIsScreenCapOK = prepareSFFBServer(context);
				if(!bIsScreenCapOK) {
					Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
					WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
					if(WPSUtilJniWrapper.InitFB() >= 0) {
						bIsScreenCapOK = true;
						Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
					}
				}
			}
			
			if(bIsScreenCapOK) {
				if(Global.bEnableRemoteControl) {
					// Here input is set up through plain sh. Its result is ignored: only the
					// capture result decides the return value.
					Tools.TryToEnableInput(context, "sh");
					try {
						TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {Log.e(tag,"Tools:: "+e);}
				}
			}
			
		} else {
			Log.i(tag, "Tools:: prepareFBServer " + "This is a self-signed apk.");			
			
			// Can't enable INPUT and Screen capturing, using root.
			// Try to get root.
			if (SDKVersion < Build.VERSION_CODES.HONEYCOMB) {
				// Tegra is tried only below API 11 and only when cpuinfo contains one of the
				// markers.
				if(Tools.isTegraPlatform(context)) {
					if(!bIsScreenCapOK) {
						WPSUtilJniWrapper.SetFBServerType(FB_SERVER_TEGRA);
						if(WPSUtilJniWrapper.InitFB() >= 0) {
							// Initial capturing screen successfully.
							bIsScreenCapOK = true;
							Log.i(tag, "Tools:: Use FB_SERVER_TEGRA.");
						} else {
							Log.e(tag, "Tools:: Failed in InitFB() using FB_SERVER_TEGRA");
						}			
					}
				}
			}
			
			if(!bIsScreenCapOK) {			
				// Enable fb0's permission for self-signed apk. 
	    		if(Tools.TryToEnableScreen(context, SHELL_COMMAND)) {
	    			WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
	    			if(bAlwaysReadFBFirst == false) {
	    				if (SDKVersion >= 14) {
	    					bForceToUseSF = true;
	    				}
	    			}
					if(bForceToUseSF == false) {
							int InitFBSuccess = WPSUtilJniWrapper.InitFB();
							if(InitFBSuccess >= 0) {
								// Initial capturing screen successfully.
								bIsScreenCapOK = true;
								Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
							} else {
								Log.w(tag, "Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
								bIsScreenCapOK = prepareSFFBServer(context);
								if(!bIsScreenCapOK) {
									Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
									WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
									if(WPSUtilJniWrapper.InitFB() >= 0) {
										bIsScreenCapOK = true;
										Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
									}
								}		
							}
					} else {
						Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
						bIsScreenCapOK = prepareSFFBServer(context);
						if(!bIsScreenCapOK) {
							Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
							WPSUtilJniWrapper.SetFBServerType(FB_SERVER_FB0);
							if(WPSUtilJniWrapper.InitFB() >= 0) {
								bIsScreenCapOK = true;
								Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
							}
						}
					}
	    		} else {
	    			// If the framebuffer cannot be made readable, the helper is the only remaining
	    			// choice, and only on API 10 and up; below that the method returns false.
	    			if(SDKVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						Log.w(tag, "Tools:: Failed to Enable Screen. We need to use FB_SERVER_SF for gingerbread or above.");		    				
	    				bIsScreenCapOK = prepareSFFBServer(context);	    				
	    			}					
	    		}
			}
			
			if(bIsScreenCapOK) {
				if (Global.bEnableRemoteControl) {
					// Here input setup runs through su because the app lacks system rights; its
					// result is ignored.
					Tools.TryToEnableInput(context, "su");
					try {
						TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {Log.e(tag,"Tools:: "+e);}				
				}		
			}
		}	
		
		return bIsScreenCapOK;
	}

	/**
	 * CleanUpFB runs first. On API 10 and up, the method either starts the helper when ps does not
	 * show it, or attaches to the one already running. Attaching sets the SF type and calls InitFB
	 * up to 50 times: 0 or more is success, -1 waits 100 ms and retries, -4 stops at once, and
	 * other negative values retry without a pause. On failure the native server is stopped and the
	 * helper killed.
	 */
	static boolean prepareSFFBServer(Context context) {
		boolean bIsScreenCapOK = false;
		
		if(bIsScreenCapOK == false) {
			WPSUtilJniWrapper.CleanUpFB();
			Log.v(tag, "Tools:: prepareSFFBServer");
			if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				if(!Tools.isFBServerRunning(context)) {	
					// Priority 19 goes to busybox nice, and size, fps and queue come from the
					// fields the three setters change.
					bIsScreenCapOK = Tools.startFBServer(context, mSFMaxResolution, mSFMaxFPS, mSFQueueSize, 19, SHELL_COMMAND);
					if (bIsScreenCapOK) {
						// Up to five ps checks 500 ms apart; if the helper never shows up, the
						// loop ends with false after about 2.5 s.
						for(int i = 0; i < 5; i++)
						{
							if(!Tools.isFBServerRunning(context)) {
								try {
									TimeUnit.MILLISECONDS.sleep(500);
									Log.w(tag, "Tools:: FB server is not running...waiting...");
									bIsScreenCapOK = false;
								} catch (InterruptedException e) {}
							} else {								
								try {
									WPSUtilJniWrapper.SetFBServerType(FB_SERVER_SF);
									
									int InitFBRet = 0;
									// If every call returns -1, this takes 50 tries with 100 ms
									// sleeps each, about 5 s.
									for(int j = 0; j < 50; j++) {
										InitFBRet = WPSUtilJniWrapper.InitFB();
										if(InitFBRet >= 0) {
											Log.i(tag, "Tools:: Use FB_SERVER_SF.");
											bIsScreenCapOK = true;
											break;
										} else if(InitFBRet == -1) { 
											bIsScreenCapOK = false;
											Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");	
											TimeUnit.MILLISECONDS.sleep(100);
										} else if(InitFBRet == -4) {
											Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
											bIsScreenCapOK = false;
											break;
										} 
									}
									
									if(!bIsScreenCapOK) {
										WPSUtilJniWrapper.StopFBServer();
										Tools.stopFBServer(context, SHELL_COMMAND);
									}
								} catch (InterruptedException e) {break;}
								
								// Once the helper has been seen, the outer loop ends after this
								// single attach attempt, whatever its result.
								break;
							}
						}

					}					
				} else {
					// The helper is already running, so there is no start or ps polling; the same
					// InitFB retry rules apply.
					try {
						WPSUtilJniWrapper.SetFBServerType(FB_SERVER_SF);
						
						int InitFBRet = 0;
						for(int j = 0; j < 50; j++) {
							InitFBRet = WPSUtilJniWrapper.InitFB();
							if(InitFBRet >= 0) {
								Log.i(tag, "Tools:: Use FB_SERVER_SF.");
								bIsScreenCapOK = true;
								break;
							} else if(InitFBRet == -1) { 
								bIsScreenCapOK = false;
								Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");	
								TimeUnit.MILLISECONDS.sleep(100);
							} else if(InitFBRet == -4) {
								Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
								bIsScreenCapOK = false;
								break;
							} 
						}
						
						// On failure this kills the helper even when it was running before this
						// call.
						if(!bIsScreenCapOK) {
							WPSUtilJniWrapper.StopFBServer();
							Tools.stopFBServer(context, SHELL_COMMAND);
						}					

					} catch (InterruptedException e) {}
				}			
			} else {
				// Below API 10 nothing is tried and false is returned.
				bIsScreenCapOK = false;
				Log.w(tag, "Tools:: Can't Enable Screen.");
			}				
		}
		return bIsScreenCapOK;
	}
	
	/**
	 * The buffer is sized by available() and filled with a single read, then written to
	 * outputFilePath, which replaces any existing file. Errors are only logged, so callers cannot
	 * tell whether the copy happened.
	 */
	private static void copyBinary(Context context, int resourceID, String outputFilePath){
		Log.v(tag, "copyBinary()");
	    try {
	        // 取得此資源
	        InputStream ins = context.getResources().openRawResource(resourceID);
	        // 取得資源大小
	        int size = ins.available();
	        // 宣告資源陣列
	        byte[] buffer = new byte[size];
	        // 讀取內容
	        ins.read(buffer);
	        // 關閉資源
	        ins.close();
	        // 建立檔案
	        FileOutputStream fos = new FileOutputStream(outputFilePath);
	        // 存入建立檔案
	        fos.write(buffer);
	        // 關閉
	        fos.close();
	    } catch (Exception e) { Log.e(tag, e.getMessage()); }
	}

}
