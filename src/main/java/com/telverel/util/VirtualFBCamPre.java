/*
 * Prepares camera preview callback buffers. Each run reads the preview format and size from the
 * camera held by VirtualFBSurfaceView, sizes and allocates two static frame buffers, hands one
 * back to the camera, and wakes a thread waiting on this instance.
 */
package com.telverel.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

public class VirtualFBCamPre implements Runnable{
	 private static final String TAG = "AWSENDER";
	 public static byte[] frame = null;
	 public static byte[] frame1 = null;
	 public static int Id = 0;
	 public static int imgformat = -1;
	 public static Camera.Parameters param = null;
	 public static int bitsperpixel = 0;
	 public static int byteperpixel = 0;
	 public static int frame_size = 0;
	 public static Camera.Size camerasize = null;
	 public void run()
	 {
		 synchronized(this)
		 {
			 Log.d(TAG, "VirtualFBCamPre");
			 
			 /* frame size for camera callback */
			     if(param == null)
			    	 param = VirtualFBSurfaceView._camera.getParameters();
			    if(imgformat == -1)
		    	 imgformat = param.getPreviewFormat();
			    bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);
			    byteperpixel = bitsperpixel / 8;
			    camerasize = param.getPreviewSize();	   
			    // Example: a 640x480 preview at 12 bits per pixel needs 640*480*12/8 = 460800
			    // bytes.
			    frame_size = camerasize.width * camerasize.height * bitsperpixel / 8;
			    // Both the parameters and the buffers are kept after the first run, so a later
			    // preview size change does not resize them.
			    if(frame == null)
			    	frame = new byte[frame_size];
			    if(frame1 == null)
			    	frame1 = new byte[frame_size];
			    /* alternate between the two callback buffers */
			    if(Id == 0)
				{
					Id = 1;					
					VirtualFBSurfaceView._camera.addCallbackBuffer(frame);				
				}
			    else if(Id == 1)
			    {
			    	Id = 0;
			    	VirtualFBSurfaceView._camera.addCallbackBuffer(frame1);
			    }
			 
				
				// This wakes a caller waiting on this same instance; the enclosing synchronized
				// block supplies the lock that notify requires.
				notify();
		 }
	 }
}
