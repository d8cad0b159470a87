/*
 * Turns pointer and key gestures into mouse and input events sent over a CmdClient command
 * connection. Discover fills a vector with device announcements, and Login opens a connection to
 * one IP and runs the extended login, closing the connection when it fails. Event methods then
 * send over that connection until Logout closes it. The three flags are shared between the event
 * calls: they record which buttons are held and whether a press is still a possible click.
 */
package com.telverel.wps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class VKMClient {
	
	public static int KEY_ENTER = 0x100;
	public static int KEY_BACKSPACE = 0x101;

	protected CmdClient wpp = null;
	protected boolean bLeftPressed;
	protected boolean bRightPressed;
	protected boolean bPotentialClick;
	
	public VKMClient() throws WPSException{
		wpp = new CmdClient();
		bLeftPressed = false;
		bRightPressed = false;
		bPotentialClick = false;
	}

	public void Discover(Vector<DevAnnounceType> vecDevAnnounce) throws WPSException{
		// The vector is cleared first, so it holds only the devices announced by this search.
		vecDevAnnounce.clear();
		wpp.DeviceDiscover(vecDevAnnounce, false, false, (short)1047, (short)1050, 5);
	}
	public int Login(String ip) throws WPSException, UnknownHostException{
		Vector<Short> vecWPPPort = new Vector<Short>();
		vecWPPPort.addElement((short)CmdClient.WPP_PORT);
		wpp.OpenConnect(InetAddress.getByName(ip), vecWPPPort, 10);

		DevAnnounceType announce = new DevAnnounceType();
		int nRet = 0;
		try {
			wpp.ConnectToDeviceThruIP(announce);
		} catch (WPSException e) {
			wpp.CloseConnect();
			throw e;
		}
		
		try{
			if(wpp.IsLoginEx()) {
				// When IsLoginEx returns false, nRet stays 0 and Login fails with the first
				// exception below.
				nRet = wpp.LoginEx("vkmclient", "5885", 20, 70, 30);
			} 
			
        	// Results 0 and 255 both count as failure, so the connection is closed before the
        	// matching exception is thrown.
        	if(nRet==0||255==nRet) {
        		wpp.CloseConnect();
        	} 
			if(nRet==0) {
				throw new WPSException(-6528301, "vkmclient", "xxxx", null);
			} else if(255==nRet) {
				throw new WPSException(-6528317, "vkmclient", null, null);
			}
			return nRet;			
		} catch (WPSException e) {
			wpp.CloseConnect();
			throw e;
		}
	}
	public void Logout() {
		wpp.CloseConnect();
	}
	
	public void OnMouseMove(byte xdiff, byte ydiff) throws WPSException{
		// Any movement cancels a pending click, so the next button release sends only the all-up
		// report.
		bPotentialClick = false;
		
		// Held buttons go into every move report, so moving with a button held sends a drag.
		wpp.SendMouseEvent(bLeftPressed, bRightPressed, false, xdiff, ydiff, (byte)0);
	}
	public void OnMouseLeftDown(){
		bLeftPressed = true;
		bPotentialClick = true;
	}
	public void OnMouseLeftUp() throws WPSException{
		bLeftPressed = false;
		// Down then up with no move between sends two reports: a left-down report, then the all-up
		// report.
		if(bPotentialClick){
			wpp.SendMouseEvent(true, false, false, (byte)0, (byte)0, (byte)0);
		}
		wpp.SendMouseEvent(false, false, false, (byte)0, (byte)0, (byte)0);
		bPotentialClick = false;
	}
	public void OnMouseRightDown(){
		bRightPressed = true;
		bPotentialClick = true;
	}
	public void OnMouseRightUp() throws WPSException{
		bRightPressed = false;
		// As for the left button, a press goes out first only if there was no movement since the
		// press. The release is always sent.
		if(bPotentialClick){
			wpp.SendMouseEvent(false, true, false, (byte)0, (byte)0, (byte)0);
		}
		wpp.SendMouseEvent(false, false, false, (byte)0, (byte)0, (byte)0);
		bPotentialClick = false;
	}
	public void OnKeyDownUp(int key) throws WPSException{
		// The key goes out as a short, so KEY_ENTER (0x100, which is 256) passes unchanged.
		wpp.SendInputEvent((short)101, (short)key, 0);
	}
}
