/*
 * Captures a view's pixels for native code and can save a view snapshot as a JPEG file. All state
 * is static and shared by every instance. The constructor reports the class path to native code
 * and, if SetResource has already supplied an object, builds a capture monitor and a main-looper
 * Handler. CapturedImage posts that monitor and blocks until it notifies, then returns its buffer.
 * SaveView repeats this pattern on a new background thread with its own monitor, then turns the
 * buffer into a Bitmap and writes it through Store_File.
 */
package com.telverel.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VirtualFBImpl implements VirtualFBBase{
	/**
	 * These match the Android HAL pixel format codes; GetStride gives 4 bytes per pixel for the
	 * two 32-bit codes and 2 for RGB_565.
	 */
	public final static int HAL_PIXEL_FORMAT_RGBA_8888          = 1;
    public final static int HAL_PIXEL_FORMAT_RGB_565            = 4;
    public final static int HAL_PIXEL_FORMAT_BGRA_8888          = 5;
    
    private static int m_width = 0;
    private static int m_height = 0;
    private static float m_viewscalefactor = 1;  // default is 1
    /**
     * Public so VirtualFBMonitor can decide whether to convert its buffer to 2 bytes per pixel.
     */
    public static int m_format = 0;
    private static int m_stride = 0;
    private static int m_mode = 0;
    private static Handler m_handler = null;
    private static Handler m_saveview_handler = null;
    private static HandlerThread m_saveview_thread = null;
    private static VirtualFBMonitor snagit_monitor = null;
    private static VirtualFBMonitor m_saveView = null;
    private final static int Mode_Get_Drawing_View = 0;
    private final static int Mode_Save_View = 1;  
    private static String m_sPackagePath = null;
    public static Object m_obj = null;
    public VirtualFBImpl()
    {
    	GetPackageName();
    	// SetResource must run before construction; setting m_obj later does not create the
    	// handler or the monitor.
    	if(m_obj != null)
    	{
    		m_mode = Mode_Get_Drawing_View;
    		/* initialize VirtualFBImpl */
            init(m_obj); 
    	}           
    }
    private static void init(Object obj)
    {
    	/* only create HandlerThread when need */
    	if(m_mode == Mode_Get_Drawing_View)
    	{
            // The main looper makes the monitor's run, which reads the view's drawing cache,
            // execute on the UI thread.
            m_handler = new Handler(Looper.getMainLooper());
        	snagit_monitor = new VirtualFBMonitor(obj);
    	}
    	else if(m_mode == Mode_Save_View)
    	{
    		// Every SaveView call starts a new HandlerThread and quits it once the view is read.
    		m_saveview_thread = new HandlerThread("saveview");
    		m_saveview_thread.start();
    		m_saveview_handler = new Handler(m_saveview_thread.getLooper());
    		m_saveView = new VirtualFBMonitor(obj);
    	}     
    }
	public synchronized void SetWidth(int i)
	{
		m_width = i;
	}
	
	public synchronized void SetHeight(int i)
	{
		 m_height = i;
	}
	
	public synchronized void SetScaleFactor(float fscale)
	{		 
		 m_viewscalefactor = fscale;
	}
		
	public synchronized void SetFormat(int i)
	{
		 m_format = i;
	}
	
	public synchronized void SetResource(Object obj)
	{
		m_obj = obj;		
	}
	
	private synchronized void SetPackageName()
	{
		m_sPackagePath = this.getClass().getName();
		// String.replace here takes "." literally, not as a regex, so every dot becomes a slash.
		m_sPackagePath = m_sPackagePath.replace(".", "/");
	}
	
	protected int GetWidth()
	{		
		if(m_obj != null)
		{
			// SurfaceView is tested first because it is also a View.
			if(m_obj instanceof SurfaceView)
				m_width = VirtualFBSurfaceView.get_width();
			else if(m_obj instanceof View)
			{
                /* scaled width, rounded down to a multiple of 16 */
				m_width = (int) (((View)m_obj).getWidth() * m_viewscalefactor) & 0xfffffff0; 
				// Example: width 1080 at scale 0.5 gives 540, and 540 & 0xfffffff0 gives 528; the
				// monitor then scales its next capture to this width.
				snagit_monitor.setWidth(m_width);
			}
		}
		 return m_width;
	}
	
	protected int GetHeight()
	{
		if(m_obj != null)
		{
			if(m_obj instanceof SurfaceView)
                m_height = VirtualFBSurfaceView.get_height();
			else if(m_obj instanceof View)
			{
                /* scaled height, rounded down to a multiple of 16 */
				m_height = (int) (((View)m_obj).getHeight() * m_viewscalefactor) & 0xfffffff0; 
				// Example: height 1920 at scale 0.5 gives 960, already a multiple of 16, so it
				// stays 960.
				snagit_monitor.setHeight(m_height);
			}
		}
		 return m_height;
	}
	
	protected int GetFormat()
	{
		 return m_format;
	}
	
	/**
	 * Stride uses the unscaled view width, e.g. 720 * 4 = 2880 for RGBA. For a non-View object or
	 * an unlisted format, the previous m_stride is returned.
	 */
	protected int GetStride()
	{	
		if(m_obj instanceof View)
		{
			if(m_format == HAL_PIXEL_FORMAT_RGBA_8888)
			{
				m_stride = ((View)m_obj).getWidth() * 4;
			}
			else if(m_format == HAL_PIXEL_FORMAT_BGRA_8888)
			{
				m_stride = ((View)m_obj).getWidth() * 4;
			}
			else if(m_format == HAL_PIXEL_FORMAT_RGB_565)
			{
				m_stride = ((View)m_obj).getWidth() * 2;
			}
		}	
		return m_stride;
	}
	
	protected View GetResource(View obj)
	{
		return (View)m_obj;
	}
	
	protected String GetPackageName()
	{
		/* pass the class path (like "com/telverel/util/VirtualFBImpl")
		 * to the native side */
		SetPackageName();
		WPSUtilJniWrapper.GetPackageName(m_sPackagePath);	
		return m_sPackagePath;
	}
	/* snapshot a view and store it as a JPEG file */
	public static void SaveView(View obj, String fileName)
	{
		// Setting the mode before init makes it build the save thread and monitor. Both the mode
		// and the scale reset persist and affect later GetWidth and GetHeight calls.
		m_mode = Mode_Save_View;
		m_viewscalefactor = 1;
		init(obj);
		m_saveView.setWidth(obj.getWidth());
		m_saveView.setHeight(obj.getHeight());
		// Taking the lock before posting means the monitor's notify cannot fire before wait
		// begins; wait releases the lock while the background thread runs.
		synchronized(m_saveView)
		{
			m_saveview_handler.post(m_saveView);
			try 
			{
				m_saveView.wait();
			} 
			catch (InterruptedException e) 
			{
				Log.e("AWSENDER", "VirtualFBImpl:: "+e);
			}
		}
		// The next SaveView creates a fresh thread through init.
		m_saveview_thread.quit();
		try {
			ByteBuffer bb = m_saveView.getter();			
			// Rewinding lets copyPixelsFromBuffer read from the start of the buffer.
			bb.rewind();
			Bitmap bitmap = Bitmap.createBitmap(obj.getWidth(), obj.getHeight(), 
					(m_format == HAL_PIXEL_FORMAT_RGB_565) ?
							Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(bb);
			Store_File(bitmap, fileName);
			bitmap.recycle();
		} catch (OutOfMemoryError outofmemory) {
            Log.e("AWSENDER", "VirtualFBImpl:: "+outofmemory);
        } catch (Exception exception) {
            Log.e("AWSENDER", "VirtualFBImpl:: "+exception);  
        }
	}
	/**
	 * Writes the bitmap as a JPEG at quality 85, named by the current millisecond time plus
	 * ".jpg", under direcName in external storage. Only the file is created, so the directory must
	 * already exist.
	 */
	public static void Store_File(Bitmap bmp_tmp , String direcName)
	{
		if(bmp_tmp == null)
		{
			Log.e("AWSENDER", "Bitmap is NULL");
		}
		
		Long tsLong = System.currentTimeMillis(); 
		String ts = Long.toString(tsLong); 
		ts += ".jpg";
		
		File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "/" + direcName  , ts);
		FileOutputStream ostream = null;
		try {
			file.createNewFile();
		    ostream = new FileOutputStream(file);    
			bmp_tmp.compress(Bitmap.CompressFormat.JPEG, 85, ostream);
			ostream.flush();
			ostream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if(ostream != null) ostream.close(); } catch (Exception closing) {}
		}

	}
	
	/* capture the current view content on the main thread and wait for it */
	public ByteBuffer CapturedImage() {
		// The caller must not be on the main thread: wait would block the same looper that has to
		// run the monitor.
		if (m_obj instanceof View) {
			synchronized (snagit_monitor) {
				m_handler.post(snagit_monitor);
				try {
					snagit_monitor.wait();
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "VirtualFBImpl:: " + e);
				}
			}
			// This is the monitor's own buffer, reused across captures, so the next call
			// overwrites its contents.
			return snagit_monitor.getter();
		} else {
			return null;
		}
	}
}
