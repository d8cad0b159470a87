package com.telverel.official.wifidoc;

import android.graphics.Bitmap;

/**
 * Builds opaque ARGB_8888 bitmaps from packed 3-byte pixel data.
 */
public class MyBitmap{
	/**
	 * Create a simple Bitmap
	 * @param imgData RGB array
	 * @param width width of image
	 * @param height height of image
	 * @return Bitmap object with ARGB_8888 config
	 */
	public static Bitmap createMyBitmap(byte imgData[], int width, int height){
		Bitmap result = null;
		int[] myBuf = convertByteToColor(imgData);
		if(myBuf == null){
			return null;
		}
		// The color array must hold at least width*height entries, or createBitmap throws. Row
		// stride equals width.
		result = Bitmap.createBitmap(myBuf, 0, width, width,height, Bitmap.Config.ARGB_8888);
		return result;
	}

	/**
	 * Convert one byte to integer
	 * @param b Data want to convert
	 * @return Converted result
	 */
    public static int convertByteToInt(byte b){
    	// Gives the unsigned value 0..255, e.g. byte -1 gives 255.
    	int ret = (0|(b >>4 &0x0f))*16|(b&0x0f);
    	return ret;
    }
    
    /**
     * Convert RGB byte array to RGB interger array
     * @param buf RGB byte array
     * @return RGB interger array
     */
    public static int[] convertByteToColor(byte buf[]) {
    	int myLen = buf.length;
    	int[] myBuf = null;
    	
    	// Empty input yields null, which createMyBitmap passes on.
    	if(myLen == 0){
    		return null;
    	}
    	// A trailing partial pixel is dropped and replaced by opaque black, e.g. 7 bytes give two
    	// pixels plus black.
    	if(myLen%3 != 0){
    		myBuf = new int[myLen/3+1];
    		for(int i = 0 ; i < myBuf.length - 1 ; i++){
		        int b = convertByteToInt(buf[i*3]);  
		        int g = convertByteToInt(buf[i*3+1]);  
		        int r = convertByteToInt(buf[i*3+2]);   		        
		        // The first byte of each triple lands in bits 16-23, the third in bits 0-7, and
		        // alpha is forced to 0xff.
		        myBuf[i] = b;
		        myBuf[i] = (myBuf[i] << 8) | g;
		        myBuf[i] = (myBuf[i] << 8) | r;		  
		        myBuf[i] = 0xff000000 | myBuf[i]; 
    		}
    		myBuf[myBuf.length - 1] = 0xff000000;
    	} else {
    		myBuf = new int[myLen/3];
    		for(int i = 0 ; i < myBuf.length ; i++){
		        int b = convertByteToInt(buf[i*3]);  
		        int g = convertByteToInt(buf[i*3+1]);  
		        int r = convertByteToInt(buf[i*3+2]);   		        
		        myBuf[i] = b;
		        myBuf[i] = (myBuf[i] << 8) | g;
		        myBuf[i] = (myBuf[i] << 8) | r;		  
		        myBuf[i] = 0xff000000 | myBuf[i]; 
    		}
    	}
        return myBuf;  
    }
}
