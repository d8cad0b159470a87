/*
 * Runs a client for a key server over one TCP connection. The connecting constructor opens the
 * socket. startConn then starts a reader thread and sends an RC4-encrypted greeting, and the
 * server's "list" reply supplies the session key. Register and unRegister use that key to encrypt
 * the serial, mail and UUID. Each request blocks its caller, polling a flag every 100 ms for up to
 * 5 s, while the reader thread parses '|'-separated replies and writes the shared Ret, mes and
 * flags. verifyKey checks the serial locally before anything is sent, and close() ends the reader
 * loop and releases any waiting caller.
 */
package com.telverel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient {
	
	/**
	 * Defaults exposed only through the static getters; the constructors take their own values.
	 */
	private static final String AWIND_KEY_SERVER_IP = "203.0.113.10";
	private static final int AWIND_KEY_SERVER_PORT = 8000; 
	private static final String KEY_CLIENT_OS_TYPE = "AD";
	private static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
	
	/**
	 * Keeps the reader loop running; netWorkThreadFun sets it and close() clears it.
	 */
	boolean 		keep = false;
	NetWorkThread 	netThread = null;
	/**
	 * Last failure reason, read through getMessage; both the calling thread and the reader thread
	 * write it.
	 */
	String 	mes;
	String 	OSType = "";
	String 	RC4Key = "";
	String 	PType = "";
	/**
	 * Session key decrypted from the server's "list" reply; Register and unRegister encrypt with
	 * it.
	 */
	String 	key = "";
	String 	mail = "noemail@mail.example";
	String 	UUID = "";
	byte[] 	serialNumber = null;
	/**
	 * Wait flags: a request method sets one and polls it, and dispatchData or close() clears it to
	 * end the wait.
	 */
	boolean registerFlag = true;
	boolean checkRanKeyFlag = true;
	/**
	 * Result shared between the waiting method and dispatchData: 0 for success, 1 for failure.
	 */
	int 	Ret = 0; 
	String 	host;
	int 	port;
	String 	LogTag = "AWSENDER";
	/** TCP */
	Socket 				sc;
	BufferedOutputStream 	os;
	BufferedInputStream		is;
	
	/**
	 * Connects with a 5000 ms timeout and throws if that fails; the serial is kept as bytes in the
	 * platform default charset, which verifyKey checks by position.
	 */
	public KeyClient(String host, int port, String SN, String mail, String UUID , String OSType , String RC4Key , String PType)throws Exception
	{
		Log.v(LogTag, "KeyClient keyserver = "+host + ":" + port+" mail = "+mail+" UUID = "+UUID);
		this.host = host;
		this.port = port;
		serialNumber = SN.getBytes();
		this.UUID = UUID;
		this.mail = mail;
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
		sc = new Socket();
		sc.connect(new InetSocketAddress(host, port), 5000);
		os = new BufferedOutputStream(sc.getOutputStream());
		is = new BufferedInputStream(sc.getInputStream());
		
	}
	
	/**
	 * Opens no socket and leaves mail and UUID at their defaults, so only local work such as
	 * verifyKey and RC4 is usable on an instance made this way.
	 */
	public KeyClient(String SN, String OSType , String RC4Key , String PType)
	{
		serialNumber = SN.getBytes();
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
	}
	
	public static String getDefaultKeyServerIP() { return AWIND_KEY_SERVER_IP; }
	public static int getDefaultKeyServerPort() { return AWIND_KEY_SERVER_PORT; }
	public static String getDefaultOSType() { return KEY_CLIENT_OS_TYPE; }
	public static String getDefaultRC4Key() { return KEY_CLIENT_RC4_KEY; }
	
	/**
	 * Starts the reader thread before writing so the reply is caught. It then waits until
	 * dispatchData handles a "list" reply or 5 s pass, returning 0 on success and 1 on a failed
	 * checksum or a timeout, with the reason in mes.
	 */
	public int startConn() throws IOException{
		Log.v(LogTag, "KeyClient startConn ");
		netThread = new NetWorkThread();
		netThread.start();
		
		String helloawind= "helloawind";
		byte[] helloencode = RC4(helloawind.getBytes(), RC4Key);
		String command = "conn|"+helloawind.getBytes().length+"|";
		// The frame is "conn|10|", then the 10 encrypted greeting bytes, then "|": 8 + 10 + 1 = 19
		// bytes, matching the allocation.
		ByteBuffer bb = ByteBuffer.allocate(command.getBytes().length+helloencode.length+1);
		bb.put(command.getBytes());
		bb.put(helloencode);
		bb.put("|".getBytes());
		
		Ret = 0;
		
		try{
			os.write(bb.array());
			os.flush();
			checkRanKeyFlag = true;
			long start = System.currentTimeMillis();
			
			// dispatchData clears checkRanKeyFlag on a "list" reply, and close() also clears it;
			// with 100 ms sleeps, the 5000 ms limit allows about 50 polls.
			while(checkRanKeyFlag){
				if(System.currentTimeMillis() - start > 5000){
					mes = "Timeout.";
					Ret = 1;	
					break;
				}
				Thread.sleep(100);
			}
		}
		catch(Exception e){
			System.out.println("Wrtie Data Error " + e);
		}
		return Ret;
	}
	
	public static String base64Decode(String DecodeStr)
	{
		return new String(HBase64.decode(DecodeStr));
	}
	
	
	
	/**
	 * Closes the socket and both streams, ignoring IOExceptions, then clears keep so the reader
	 * loop exits. It also clears both wait flags, so any caller blocked in startConn, Register or
	 * unRegister returns at once with the current Ret.
	 */
	public void close(){
		System.out.println("KeyClient Close");
		try{
			if (sc != null){
				sc.close();
			}
		}
		catch(IOException e){}
		
		try{
			if(is != null){
				is.close();
			}
		}
		catch(IOException e){}
		
		try{
			if(os != null){
				os.close();
			}
		}
		catch(IOException e){}
		
		sc = null;
		is = null;
		os = null;
		this.keep = false;
		registerFlag = false;
		checkRanKeyFlag = false;
	}
	
	/**
	 * Returns 1 without sending if verifyKey fails. Otherwise it sends the encrypted registration
	 * and waits up to 5 s for dispatchData to handle a "private" reply, returning its Ret. It
	 * encrypts with key, which only a "list" reply handled after startConn sets.
	 */
	public int Register() throws IOException
	{
		Log.v(LogTag, "KeyClient register ");
		Ret = 0;
		//SERIAL,MAIL,UUID
		if (verifyKey())
		{
			
			// RC4 keeps the length, so with a 31-byte serial the ciphertext is 33 bytes plus the
			// byte lengths of mail and UUID.
			String registerInformation = new String(serialNumber) + "," + mail + "," + UUID;
			byte[] RC4Data = RC4(registerInformation.getBytes(), key);
			int len = RC4Data.length;
			
			// With a 100-byte ciphertext, "private|100|" is 12 bytes, so prefix, ciphertext and
			// the closing '|' fill the len+13 bytes exactly; bb.array() writes the whole
			// allocation.
			ByteBuffer bb = ByteBuffer.allocate(len+12+1);
			String prefix = "private"+"|"+len+"|";
			bb.put(prefix.getBytes());
			bb.put(RC4Data);
			bb.put("|".getBytes());
			
			String sendbyte = "private"+"|"+len+"|"+RC4Data;
			
			os.write(bb.array());
			os.flush();
			registerFlag = true;
			long start = System.currentTimeMillis();
			
			
			while(registerFlag){
				try{
					if(System.currentTimeMillis() - start > 5000){
						mes = "Timeout.";
						Ret = 1;	
						break;
					}
					Thread.sleep(100);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
				
			}
			
			return Ret;
		}
		else {
			Ret = 1;		// verifyKey failed, nothing is sent
			return Ret;
		}
	}
	

	/**
	 * Same exchange as Register but with the "deac" head, and a "deac" reply releases the wait; it
	 * returns 1 without sending when verifyKey fails.
	 */
	public int unRegister() throws IOException
	{
		Log.v(LogTag, "KeyClient unregister ");
		Ret = 0;
		//SERIAL,MAIL,UUID
		if (verifyKey())
		{
			String registerInformation = new String(serialNumber) + "," + mail + "," + UUID;
			byte[] RC4Data = RC4(registerInformation.getBytes(), key);
			int len = RC4Data.length;
			
			// With a 100-byte ciphertext, "deac|100|" is 9 bytes, so the len+10 buffer is filled
			// exactly.
			ByteBuffer bb = ByteBuffer.allocate(len+9+1);
			String prefix = "deac"+"|"+len+"|";
			bb.put(prefix.getBytes());
			bb.put(RC4Data);
			bb.put("|".getBytes());
		
			os.write(bb.array());
			os.flush();
			registerFlag = true;
			long start = System.currentTimeMillis();
			
		
			while(registerFlag){
				try{
					if(System.currentTimeMillis() - start > 5000){
						mes = "Timeout.";
						Ret = 1;	
						break;
					}
					Thread.sleep(100);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
				
			}
			
			return Ret;
		}
		else {
			Ret = 1;		// verifyKey failed, nothing is sent
			return Ret;
		}
	}
	
	public String getMessage()
	{
		return mes;
	}
	
	class NetWorkThread extends Thread {
		public void run() {
			netWorkThreadFun();
		}
	}
	
	/**
	 * Treats one read as one reply of the form head|length|content|. Fewer than three pieces or a
	 * non-numeric length throws, and netWorkThreadFun then closes the client.
	 */
	protected void dispatchData(byte[] recData , int len){
		Vector temp = splittoByte(recData, len, '|');
		Log.v(LogTag, "KeyClient receive command!");
		
		String head = new String((byte[])temp.firstElement());
		temp.removeElementAt(0);
		int length = Integer.valueOf(new String((byte[])temp.firstElement()));
		temp.removeElementAt(0);
		byte[] content = (byte[])temp.get(0);
		temp.removeElementAt(0);
		Log.v(LogTag, "head = "+head+" length = "+length+" content = "+content);
		
		
		if(head.equals("list")){
			Log.v(LogTag, "KeyClient get list head");
			
			try{
				// The "list" content is decrypted with the shared RC4Key, and the result, which
				// must pass checkSum, becomes the session key.
				key = new String(RC4(content, RC4Key));
				
				if(checkSum(key.getBytes()) == true){
					Ret = 0;
				}
				else {
					Ret = 1;
					mes = "Failed in initial authentication.";
				}
				// Cleared even after a failed checksum, so startConn returns the 1 at once; an
				// exception while decoding skips this line and leaves startConn to time out.
				checkRanKeyFlag = false;
			}
			catch(Exception e){
				System.out.println("KeyClient decode Error "+e);
			}
		}
		else if(head.equals("private")){
			Log.v(LogTag, "KeyClient get private head");
			
			// Decrypted with the session key. Known words map to fixed messages. Any other text
			// gives "Response is not correct" when its length differs from the length field and
			// "Other error." otherwise: "abc" with a length field of 5 gives the first, and with 3
			// gives the second.
			String response = new String(RC4(content, key));
			Log.v(LogTag, "KeyClient get private head content = "+content);
			
			if(response.equals("success"))
			{
				Ret = 0;
			}
			else if(response.equals("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			else if(response.equals("three"))
			{
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. "
						+ "Please deregister it from the other device which the key has been installed in.";
			}
			else if(response.equals("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != response.length())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
		}
		else if(head.equals("deac"))
		{
			// Same decoding and messages as the "private" branch; clearing registerFlag releases
			// unRegister.
			String response = new String(RC4(content, key));
			
			if(response.equals("success"))
			{
				Ret = 0;
			}
			else if(response.equals("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			else if(response.equals("three"))
			{
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. "
						+ "Please deregister it from the other device which the key has been installed in.";
			}
			else if(response.equals("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != response.length())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
		}
		else
		{
			// Unknown heads clear no flag, so a waiting caller runs into its 5 s timeout.
			Log.e(LogTag, "KeyClient get nuKnow head");
		}
		Log.v("AWSENDER", "dispatchData::me = "+mes);
	}
	
	/**
	 * Runs on netThread, and each read of up to 256 bytes is passed whole to dispatchData as one
	 * reply.
	 */
	protected void netWorkThreadFun()
	{
		byte[] recData = new byte[256];
		int len = 0;
		keep = true;
		
		while(keep){
			try{
				len = is.read(recData);
				// len is -1 at end of stream. Non-positive reads only sleep 10 ms and retry, and
				// the loop stops only when close() clears keep.
				if(len > 0){
					dispatchData(recData , len);
				}
				else{
					try{
						Thread.sleep(10);
					} catch(InterruptedException e){
						e.printStackTrace();
					}
				}
				
			}
			catch(Exception e){
				// Any exception, whether from the read or from dispatchData, closes the client,
				// which clears keep and ends the loop.
				Log.e(LogTag, "KeyClient netWorkThread Error "+e);
				close();
			}
		}
		
	}
	
	/**
	 * Checks the serial locally: it must be 31 bytes with '-' (byte 45) at indexes 4, 9, 14 and
	 * 19, pass checkPOC, and have middle groups that pass checkSum. The local Ret shadows the
	 * field, so the shared result is untouched, and a failed checksum leaves mes unchanged.
	 */
	public boolean verifyKey()
	{
		boolean Ret = false;
		Log.v(LogTag, "KeyClient verifyKey ");
		byte[] tempVerify = new byte[12];
		
		if (serialNumber.length != 31)
		{
			mes = "The key length is not correct.";
			Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
		}
		else if (serialNumber[4] != 45 || serialNumber[9] != 45 || serialNumber[14] != 45 || serialNumber[19] != 45)
		{
			mes = "The key format is not correct.";
			Log.v(LogTag, "KeyClient verifyKey mes = "+mes);
		}
		else if (checkPOC() == true)
		{
			// The 12 checksum bytes are the three four-byte groups between the dashes: indexes
			// 5–8, 10–13 and 15–18.
			System.arraycopy(serialNumber, 5, tempVerify, 0, 4);
			System.arraycopy(serialNumber, 10, tempVerify, 4, 4);
			System.arraycopy(serialNumber, 15, tempVerify, 8, 4);
			
			if(checkSum(tempVerify) == true)
				Ret = true;
		}
		return Ret;
	}
	
	/**
	 * Joins bytes 0–3 and 27–30 of the serial and decodes them through base64Decode. It compares
	 * the first two characters with PType and the next two with OSType, writing mes on a mismatch.
	 * A decoded string shorter than 6 characters makes substring throw.
	 */
	protected boolean checkPOC()
	{
		boolean Ret = false;
		byte[] temp = new byte[8];
		System.arraycopy(serialNumber, 0, temp, 0, 4);
		System.arraycopy(serialNumber, 27, temp, 4, 4);
		
		String DecodeStr = base64Decode(new String(temp));
		
		String PID = DecodeStr.substring(0, 2);
		String OSID = DecodeStr.substring(2, 4);
		String Random = DecodeStr.substring(4, 6);
		if(!PID.equals(PType))
		{
			mes = "The key is not correct. (PID)";
			Log.v(LogTag, "PID is not correct");
		}
		else if(!OSID.equals(OSType))
		{
			mes = "The key is not correct. (OSID)";
			Log.v(LogTag, "OSID is not correct");
		}
		else
		{
			Ret = true;
		}
		return Ret;
	}
	
	protected boolean checkSerialNum()
	{
		boolean Ret = true;
		return Ret;
	}
	
	/**
	 * Adds the numeric value of each ASCII digit and the signed byte value of every other byte,
	 * and passes when the sum is a multiple of 88. For example, "X" (88) passes, "12" sums to 3
	 * and fails, and an empty array sums to 0 and passes.
	 */
	protected boolean checkSum(byte[] keybyte)
	{
		boolean Ret = false;
		int count = 0 ;
		for (int i = 0 ; i < keybyte.length ; i++)
		{
			if (keybyte[i] == 48 || keybyte[i] == 49 || keybyte[i] == 50 || keybyte[i] == 51 || keybyte[i] == 52
					|| keybyte[i] == 53 || keybyte[i] == 54 || keybyte[i] == 55 || keybyte[i] == 56 || keybyte[i] == 57
					) // count integer
				count += Integer.valueOf(new String(keybyte , i ,1));
			else
				count += keybyte[i];
		}
		
		if (count % 88 != 0)
			Ret = false;
		else
			Ret = true;
		return Ret;
	}
	
	/**
	 * Returns each run of bytes ending in '|' within the first len bytes, without the '|', and
	 * drops bytes after the last '|'. For example, "ab|c|" gives "ab" then "c".
	 */
	protected Vector splittoByte(byte[] data , int len, char token)
	{
		int index1 = 0; 			// previous cut point
		int index2 = 0; 			// current cut point
		Vector vec_byte = new Vector();
		for (int i = 0 ; i < len ; i++)
		{
			if (data[i] == '|')
			{
				index1 = index2;
				index2 = i;
				byte [] temp = new byte[index2-index1];
				System.arraycopy(data, index1, temp, 0 , index2-index1);
				// Moves the next piece's start past the separator; index1 picks it up at the next
				// '|'.
				index2++;
				vec_byte.add(temp);
			}
		}
		return vec_byte;
	} 
	
	/**
	 * Cuts at each occurrence of token in turn. For "a,b" with ",", it adds "a", keeps "b", finds
	 * no further comma and adds "b".
	 */
	protected Vector split(String str , String token)
	{
		int index1 = 0;
		int index2 = 0;
		Vector vec_str = new Vector();
		String splitStr = str;
		
		while (index2 <= splitStr.length())
		{
			index2 = splitStr.indexOf(token);
			if (index2 < 0 && splitStr != "")
			{
				vec_str.addElement(splitStr);
				break;
			}
			
			vec_str.addElement(splitStr.substring(index1, index2));
			splitStr = splitStr.substring(index2+1);
		}
		return vec_str;
	}
	
	/**
	 * RC4 key scheduling: starts from the identity permutation of kLen values and swaps each entry
	 * with one chosen by the running j, mixing in password bytes cyclically. An empty password
	 * makes i % pass.length divide by zero.
	 */
	private byte[] GetKey(byte[] pass, int kLen) {
    // Box Block
    byte mBox[] = new byte[kLen];
    byte mPass = 0;

    for (int i = 0; i < kLen; i++)
      mBox[i] = (byte)i;

    int j = 0;

    for (int i = 0; i < kLen; i++) {
        j = (j + toInt(mBox[i]) + pass[i % pass.length]) % kLen;
        mPass = mBox[i];
        mBox[i] = mBox[j];
        mBox[j] = mPass;
    }

    return mBox;  }

  /**
   * RC4 stream cipher: XORs the input with a keystream from the key schedule, so the same call
   * both encrypts and decrypts, which dispatchData relies on. It returns null for a null input or
   * password, and otherwise output length equals input length.
   */
  public byte[] RC4(byte[] input, String pass) {
    if (input == null || pass == null) return null;

    byte[] output = new byte[input.length]; // make output size to my input size
    byte[] mBox = GetKey(pass.getBytes(), 256);
    // Encryption Method
    int i = 0, j = 0;

    for (int offset = 0; offset < input.length; offset++) {

      i = (i + 1) % mBox.length;
        j = (j + toInt(mBox[i])) % mBox.length;

      byte a = mBox[i];

        byte b = mBox[j];

      mBox[i] = b;
      mBox[j] = a;

      byte cipher = input[offset];
      byte c = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];

        byte result = (byte)(toInt(c) ^ cipher);
      output[offset] = result;
    }
    return output; 
  } 

  /**
   * Maps a signed byte to 0–255 (for example -1 to 255 and 5 to 5), so values can index the
   * 256-entry box.
   */
  private int toInt(byte b) {
    return (b + 256) % 256;
  }
}
