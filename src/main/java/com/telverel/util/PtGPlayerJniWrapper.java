package com.telverel.util;

import android.util.Log;

import java.nio.channels.SocketChannel;

public class PtGPlayerJniWrapper {

	public SocketChannel m_Socket;
	
	static {
		// A failed load is only logged, so the class still initialises; each native method then
		// throws UnsatisfiedLinkError on its first call.
		try {
			System.loadLibrary("ptgplayer");
		} catch (UnsatisfiedLinkError e) {
			Log.e("AWSENDER", "PtGPlayerJniWrapper:: Unsatisfied Link Error: Failed to load library [ptgplayer]!");
		}
	}
	
	public static final class PtGP_NOTIFY
	{
		static public final int  PtGP_NOTIFY_PAGE_CHANGE    = 1;	//	another page has finished loaded 
		static public final int  PtGP_NOTIFY_PAUSED       	= 2;	//	someone (self) has paused the play and wait for user-interaction
		static public final int  PtGP_NOTIFY_LASK_BLACK     = 3;
	}
	public OnPtGEventListener ptgEventListener = null;
	/**
	 * Replaces any earlier listener rather than adding one; passing null turns both callbacks into
	 * no-ops that return 0.
	 */
	public void SetPtGEventListener( OnPtGEventListener l) {
		this.ptgEventListener = l;
	}
	/**
	 * Forwards every argument unchanged to the listener and returns its result, or 0 when no
	 * listener is set. jpeg, is_first and is_last are passed as bytes, not booleans.
	 */
	public int ShowImageCB ( 
	        byte[]  img,
	        byte	jpeg,
	        byte	is_first,
	        byte	is_last,
	        int	    page,
	        int	    item,
	        int	    elapsetime , 
	        int	    top	,
	        int 	bottom ,
	        int	    left ,
	        int	    right,
	        byte[] 	name,
	        int user_ptr)
	{
		if (ptgEventListener != null)
			return ptgEventListener.ShowImageCB(img, jpeg, is_first, is_last, page, item, elapsetime, top, bottom, left, right, name, user_ptr);
		else
			return 0;
	}
	/**
	 * Same forwarding rule as ShowImageCB: the listener's result, or 0 without a listener.
	 */
	public int NotifyCB ( 
	        int		event_id,
	        int		event_status,
	        byte[] 	event_data,
	        byte[]  event_name)
	{
		if (ptgEventListener != null)
			return ptgEventListener.NotifyCB(event_id, event_status, event_data, event_name);
		else
			return 0;
	}

	/**
	 * Get/SetPtGPropertyInt take a plain int, not this enum. Each constant's ordinal follows from
	 * its position, so inserting or reordering constants shifts every ordinal after it. PtGPT_MAX
	 * comes last, so its ordinal (31) equals the number of real properties.
	 */
	public static enum PtGPropID
	{
		PtGPT_PTG_W,
		PtGPT_PTG_H,
		PtGPT_PTG_PXFMT,
		PtGPT_PTG_VERSION,
		PtGPT_FNAME_W,
		PtGPT_FNAME_H,
		PtGPT_FNAME_FONT,
		PtGPT_FNAME_FONT_SIZE,
		PtGPT_FILE_THUMB_W,
		PtGPT_FILE_THUMB_H,
		PtGPT_PAGE_THUMB_W,
		PtGPT_PAGE_THUMB_H,
		PtGPT_ITEMS_IN_PAGE,
		PtGPT_TOTAL_PAGE,
		PtGPT_PPT_VERSION,
		PtGPT_CURR_PAGE_NUM,
		PtGPT_MAX_ANMIN_PERIOD,
		PtGPT_MAX_IDLE_PERIOD,
		PtGPT_MIN_STATIC_PERIOD,
		PtGPT_FRAMEBUFFER,
		PtGPT_FRAMEBUFFER_SIZE,
		PtGPT_FRAMEBUFFER_WIDTH,
		PtGPT_FRAMEBUFFER_HEIGHT,
		PtGPT_MAX_IMAGE_DATA_SIZE,
		PtGPT_KEYFRAME_DENSITY,
		PtGPT_DROP_FRAME_COUNT,
		PtGPT_IS_SENDER,
		PtGPT_PLAYER_STATUS,
		PtGPT_STAY_END,
		PtGPT_NO_ELAPSE,
		PtGPT_NO_PAUSE,
		PtGPT_MAX_SLIDE_NUM,
		PtGPT_MAX
	}
	

	// error codes
	public static final class PtGERR
	{
		static public final int PtGERR_OK                        	=  1;	// ok
		static public final int PtGERR_FAIL                      	= -1;	// unspecified error
		static public final int PtGERR_IS_PAUSED                 	=  3000;
		static public final int PtGERR_FRAMEBUFFER_SIZE_TOO_SMALL	= -3001;	// FRAMEBUFFER is not large enough
		static public final int PtGERR_FRAMEBUFFER_WIDTH_TOO_SMALL 	= -3002;	// FRAMEBUFFER width is not large enough
		static public final int PtGERR_FRAMEBUFFER_HEIGHT_TOO_SMALL	= -3003;	// FRAMEBUFFER height is not large enough
		/**
		 * Distinct from PtGERR_IS_PAUSED: the same magnitude with the opposite sign.
		 */
		static public final int PtGERR_PAGE_OUT_OF_RANGE         	= -3000;	// pageno is out of range
		static public final int PtGERR_ILL_ID                    	= -2000;	// bad prop id
		static public final int PtGERR_ILL_VALUE                 	= -2001;	// Property value error
		static public final int PtGERR_FILE_NOT_EXIST            	= -1000;	// file not exist (LOAD or SAVE)
		static public final int PtGERR_FILE_EXIST                	= -1001;	// overwrite exist file (SAVE)
		static public final int PtGERR_FILE_ACCESS               	= -1002;	// file opened by other app (LOAD or SAVE)
		static public final int PtGERR_FILE_ILL_FORMAT           	= -1003;	// corrupted file.
		static public final int PtGERR_FILE_VERSION              	= -1004;	// Obsoleted file version when doing LOAD
		static public final int PtGERR_FILE_NOT_OPEN             	= -1005;	// there is no file opened. (LOAD)
		static public final int PtGERR_NO_INSTANCE               	= -1006;	// there is no instance loaded.
		static public final int PtGERR_WRONG_HANDLER             	= -1007;	// wrong handler
		static public final int PtGERR_NULL_BUFFER               	= -1009;	// input buffer is NULL
		static public final int PtGERR_MEM_ALLOC                 	= -1010;	// Unable to allocate buffer
		static public final int PtGERR_FILE_END                  	= -1011;	// File end acheived
		static public final int PtGERR_POWERPOINT                	= -1013;	// No powerpoint !
		static public final int PtGERR_RECORDER                  	= -1014;	// Not with a recorder
		static public final int PtGERR_NO_THUMBNAIL              	= -3011;	// No thumbnail
		static public final int PtGERR_THUMB                     	= -1016;	// No thumbnail  (YES_ALPHABLENDING mode is required)
		static public final int PtGERR_POWERPOINT_PASSWORD          = -1017;	// Powerpoint file is protected by password
		static public final int PtGERR_BUFFER_TOO_SMALL          	= -1008;	// output string or buffer is too small.
		static public final int PtGERR_NOT_ENOUGH_DISK_SPC       	= -1012;
		static public final int PtGERR_CHECKSUM                  	= -3004;	// Checksum failure, possibly corrupted
		static public final int PtGERR_DECOMPRESS                	= -3005;	// Error occured during decompressing a file
		static public final int PtGERR_DECOMPRESS_TYPE				= -3006;
		static public final int PtGERR_NOT_PLAYING                	= -3007;
		static public final int PtGERR_NOT_RUNNING               	= -3008;
		static public final int PtGERR_IN_PROGRESSING            	= -3010;
		static public final int PtGERR_SKIP_NEXT_IB              	= -3012;	// Skip Intra frame
		static public final int PtGERR_USER_PAUSE                	= -3013;
		static public final int PtGERR_TIME_OUT                  	= -3009;
		static public final int PtGERR_CANCEL                    	= -1015;
		static public final int PtGERR_PPT_NOT_INSTALLED         	= -4001;	// PowerPoint is not installed
		static public final int PtGERR_PPT_VERSION_NOT_SUPPORT   	= -4002;	// PowerPoint version is not supported for animation screen capture
		static public final int PtGERR_CONVERSION_ABORTED        	= -4003;	// conversion is failed via PowerPoint COM
		static public final int PtGERR_WIN2K_BACKUROUND_NOT_SUPPORT = -4004;	// not support background in Win2K ver. is not supported
		static public final int PtGERR_NOT_SUPPORT               	= -4005;	// Not supportted giving input
		static public final int PtGERR_INVALID_OS                	= -4006;	// e.g. Win98
		static public final int PtGERR_DESTINATION_NOT_FOUND		= -4007;	// Linkage for PowerPoint to dump screen is not correct
	}

	/**
	 * Masking with PtGPF_MASK_BPP keeps the low byte, which is the bit count for the RGB formats:
	 * 0x10 = 16, 0x18 = 24, 0x20 = 32. PtGPF_16BPP565 (0x110) also masks to 16 and differs from
	 * PtGPF_16BPP1555 only above the mask.
	 */
	public static final class PtGPixelFormat {
		static public final int PtGPF_16BPP1555		= 0x10;
    	static public final int PtGPF_16BPP565  	= 0x110;
    	static public final int PtGPF_24BPP			= 0x18;
    	static public final int PtGPF_32BPP			= 0x20;
   	    static public final int PtGPF_YUV			= 0x00;
	    static public final int PtGPF_1BPP			= 0x01;
	    static public final int PtGPF_JPEG			= 0x120;
    	static public final int PtGPF_MASK_BPP		= 0x0FF;
    }
	
	/**
	 * Same rule as PtGPropID: ordinals follow declaration order, so new states belong at the end.
	 */
	public static enum PtGP_STATE {
		PtGP_STATE_UNKNOWN,		// < Unknown Status
		PtGP_STATE_PLAYING,  	//< Content is being played at regular pace
		PtGP_STATE_TRAVERSING, 	//< Content is traversed to scan key frames and data as fast as possible
		PtGP_STATE_PAUSE,    	//< Waiting for user to interact with, e.g. a quiz, blank screen
		PtGP_STATE_STOP,     	//< Content is completed or abnormaly aborted by error
		PtGP_STATE_NOT_OPEN,	//< Content is not opened
	}
	
	public static enum PtGPPTVer { 
		PtGPPTVer_UNKNOWN,
		PtGPPTVer_V2000, 
		PtGPPTVer_XP, 
		PtGPPTVer_V2003, 
		PtGPPTVer_V2004, 
		PtGPPTVer_V2007, 
		PtGPPTVer_V2008, 
		PtGPPTVer_KEYNOTE_2, 
		PtGPPTVer_MAX
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing PtGPlayerJniWrapper; its
	 * fields are package-private.
	 */
	public class PtGItemNUM
	{
	    int page_number;               // 頁數
	    int item_amount;               // 總物件數	
	}	
	
    public native int GetPtGPropertyInt(int id);
    public native int SetPtGPropertyInt(int id, int value);

	public native int PtGP_Open(String path);
    public native int PtGP_Close();
    public native int PtGP_Init();
    public native int PtGP_Release();
    public native int PtGP_Play();
    public native int PtGP_Stop();    
    public native int PtGP_Pause();    
    public native int PtGP_Resume();
    public native int PtGP_NextPage();
    public native int PtGP_GoToPage(int pageNo);
    public native int PtGP_PrevPage();
    public native int PtGP_NextItem();
    public native int PtGP_PrevItem();
    /**
     * The int[] parameters are arrays so that width, height and size can be written back through
     * them; pass arrays of at least one element.
     */
    public native int PtGP_GetFileThumb( byte[] buf, int[] width, int[] height, int[] bufSize );
    public native int PtGP_GetPageThumb( int pageNo, byte[] buf, int[] width, int[] height, int[] bufSize );
    public native int PtGP_GetFileNameBmp( byte[] buf, int[] width, int[] height, int[] bufSize );	
}
