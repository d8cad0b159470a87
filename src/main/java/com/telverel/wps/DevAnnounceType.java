package com.telverel.wps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * What a receiver announces of itself: whether it asks for a login code, its names and the ports
 * of its image and video servers. addrDevice is where the announce came from.
 */
public class DevAnnounceType {
	public int Disable_Login_Code = 0;
	public byte[] Device_SSID_Name = new byte[32];
	public byte[] Custom_Device_Name = new byte[32];
	public int Image_Port = 0;
	public int Video_Port = 0;
	public InetAddress addrDevice = null;

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(Disable_Login_Code);
		out.writeInt(Image_Port);
		out.writeInt(Video_Port);
		out.writeInt(Device_SSID_Name.length);
		out.write(Device_SSID_Name);
		out.writeInt(Custom_Device_Name.length);
		out.write(Custom_Device_Name);
	}

	public void read(DataInputStream in) throws IOException {
		Disable_Login_Code = in.readInt();
		Image_Port = in.readInt();
		Video_Port = in.readInt();
		Device_SSID_Name = new byte[in.readInt()];
		in.readFully(Device_SSID_Name);
		Custom_Device_Name = new byte[in.readInt()];
		in.readFully(Custom_Device_Name);
	}
}
