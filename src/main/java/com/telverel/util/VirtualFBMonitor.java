package com.telverel.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Each instance keeps its own view, size and buffer, so a saved view does not replace the captured one.
 */
public class VirtualFBMonitor implements Runnable{
	private Bitmap m_ori_bm = null;
	private ByteBuffer m_buf = null;
	private Object m_object = null;
	private int mWidth = 0;
	private int mHeight = 0;
	
	public void setWidth(int iWidth)
	{
		mWidth = iWidth;
	}
	
	public void setHeight(int iHeight)
	{
		mHeight = iHeight;
	}
	
	public VirtualFBMonitor(Object object)
	{
		m_object = object;
	}
	/**
	 * Synchronized on the instance, so it waits while run() is filling the buffer.
	 */
	public synchronized ByteBuffer getter()
	{
		return m_buf;
	}
	public void run()
	{
		synchronized(this)
		{
		if(m_object == null)
		{
            Log.d("AWSENDER", "VirtualFBMonitor:: View is null");
		}	
		if(!((View)m_object).isDrawingCacheEnabled())
		{
			((View)m_object).setDrawingCacheEnabled(true);
		}
		m_ori_bm = null;
        try
        {          
        	m_ori_bm  = ((View)m_object).getDrawingCache();
        	if(m_ori_bm != null)
        	{
        		/* only handle 4 bytes per pixel (RGBA8888) bitmaps */
        		if(m_ori_bm.getRowBytes()/m_ori_bm.getWidth() == 4)
        		{
            		/* copy to byte buffer and scale to mWidth x mHeight */
                	if(CheckNeonJniWrapper.IsNeonSupport() == 1)
                	{
                		// The buffer is sized for the source bitmap and then resized in place, and
                		// it only ever grows. mWidth and mHeight stay 0 until GetWidth/GetHeight
                		// (or SaveView) set them. Example: a 720x1280 source needs 3686400 bytes; at scale 0.5
                		// the result is 352x640*4 = 901120.
                		if(m_buf == null || m_buf.capacity() < (m_ori_bm.getRowBytes() * m_ori_bm.getHeight()))
                    		m_buf = ByteBuffer.allocateDirect(m_ori_bm.getRowBytes() * m_ori_bm.getHeight());                		
                		m_buf.limit(m_ori_bm.getRowBytes() * m_ori_bm.getHeight());
                		m_buf.rewind();
                		
                		m_ori_bm.copyPixelsToBuffer(m_buf);
                    	TurboJpegJniWrapper.ResizeRGB32(m_buf.isDirect()?null:m_buf.array(), m_buf.isDirect()?m_buf:null, m_ori_bm.getWidth(), m_ori_bm.getHeight(), mWidth, mHeight, 1);
                		m_buf.limit(mWidth * mHeight *  4);
                	}
                	else
                	{
                		m_ori_bm = Bitmap.createScaledBitmap(m_ori_bm, mWidth,mHeight,true);
                		if(m_buf == null || m_buf.capacity() < (mWidth * mHeight * 4))
                    		m_buf = ByteBuffer.allocateDirect(mWidth * mHeight* 4);                		
                		m_buf.limit(mWidth * mHeight * 4);
                		m_buf.rewind();                		
                		m_ori_bm.copyPixelsToBuffer(m_buf);
                	}
                                        
                	if(VirtualFBImpl.m_format == VirtualFBImpl.HAL_PIXEL_FORMAT_RGB_565)
                	{               		
                		CommonUtilityJniWrapper.RGBA8888ToBGR565(m_buf.isDirect()?null:m_buf.array(), m_buf.isDirect()?m_buf:null, m_ori_bm.getWidth(), m_ori_bm.getHeight());
                		// RGB565 uses 2 bytes per pixel instead of 4, so the valid data is half as
                		// long.
                		m_buf.limit(mWidth * mHeight * 2);
                		m_buf.rewind();
                	}
        		}
        	}
        	else
        		Log.w("AWSENDER", "VirtualFBMonitor:: getDrawingCache() return null");        		
        	
        } 
        catch (OutOfMemoryError outofmemory) 
        { 
            Log.e("AWSENDER", "VirtualFBMonitor:: "+outofmemory);    
        } 
        catch (Exception exception) 
        { 
        	Log.e("AWSENDER", "VirtualFBMonitor:: "+exception);  
        }
		((View)m_object).setDrawingCacheEnabled(false);
        // This is reached after the try, so a caught OutOfMemoryError or exception still wakes the
        // thread waiting in CapturedImage or SaveView.
        notify();
		}
	}
}
