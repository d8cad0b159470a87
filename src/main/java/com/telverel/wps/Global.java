package com.telverel.wps;

import com.telverel.util.Benchmark;

/**
 * All fields are mutable statics shared by the whole process with no locking; a change is seen by
 * every later reader.
 */
public class Global {
	public static final String szLogTag = "AWSENDER";

	// Framebuffer constant
	public static final int	FB_SERVER_FB0		= 0;
	/**
	 * The FB_SERVER values must stay distinct.
	 */
	public static final int	FB_SERVER_SF		= 1;
	public static final int FB_SERVER_TEGRA		= 2;
	public static final int FB_SERVER_VIRTUAL	= 3;
	// Framebuffer Variables
	public static String FB_DEF_PATH = "/dev/graphics/fb0"; 

	// FrameBuffer pool
	public static DLCapPool dlcapPool			= new DLCapPool();

	// Get frame directly, don't need to encode
	public static boolean bGetFrameDirectly		= false;
	/**
	 * Defaults to false, like bGetFrameDirectly.
	 */
	public static boolean m_bAutoDisableGetJpegDirectly = false;

	// Scan Dirty Rect or not
	public static boolean bEnableScanDirtyRect	= true;

	// Audio projection or not
	public static boolean bAudioProjection		= false;

	// JPEG Quality
	public static int nQuality				= 85;
	// The longest resolution
	public static int nResolution			= 640;
	/**
	 * Remote control is on by default; most other feature flags here default to off.
	 */
	public static boolean bEnableRemoteControl = true;

	// Show capture screen benchmark
	public static Benchmark screenBenchmark = new Benchmark();

	// Enable H.264 or not
	public static boolean	bUseH264                = false;
	// Use MediaCodec to encode 264 video
	public static boolean	bUseMediaCodec          = false;
	// Hisi264 & audio
	public static boolean	bUseHisi264             = false;
	/**
	 * Each Width and Height pair below is read as one default size for its encoder or capture
	 * path.
	 */
	public static int		Hisi264Width			= 720;
	public static int		Hisi264Height			= 576;

	// MSTAR264
	public static boolean	bUseMstar264			= false;
	public static int		Mstar264Width			= 640;
	public static int		Mstar264Height			= 480;
	public static int		MstarHasOSD				= 1;

	// AMLogic H264
	public static boolean	bUseAm264				= false;
	public static int		Am264Width				= 640;
	public static int		Am264Height				= 480;
	// AMLogic Audio
	public static boolean	bUseAmAudio				= false;

	// Hisi Audio
	public static boolean	bUseHisiAudio			= false;

	// JPEG Capture
	public static boolean	bUseHisiJpegCap			= false;
	public static int		HisiJpegWidth			= 800;
	public static int		HisiJpegHeight			= 480;


	// Use Camera Jpeg Capture
	public static boolean	bUseCameraJpegCap		= false;
}
