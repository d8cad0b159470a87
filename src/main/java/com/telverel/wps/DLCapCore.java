/*
 * Captures screen frames on a background thread and passes them, whole or as changed rectangles,
 * to a callback as image blocks. Open reads the size from the framebuffer or from an attached
 * View, and the requested output size. From these it decides whether resizing or bit-depth
 * conversion is needed. It then allocates m_pFBNew, the direct buffer each grab fills, and
 * m_pFBOld, the heap buffer that holds the frame last sent. Start launches CapFunc, which repeats
 * grab, dirty-rectangle scan, copy into m_pFBOld, send and a frame-rate sleep until the volatile
 * status becomes stop. Open calls Close first, and Close stops the thread before it releases
 * buffers.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import com.telverel.util.CheckNeonJniWrapper;
import com.telverel.util.CommonUtilityJniWrapper;
import com.telverel.util.Hisi264CapJniWrapper;
import com.telverel.util.HisiJpegCapJniWrapper;
import com.telverel.util.Mstar264CapJniWrapper;
import com.telverel.util.RECT;
import com.telverel.util.TurboJpegJniWrapper;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WPSUtilJniWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class DLCapCore extends FrameBufferBase {

    /**
     * Heap buffer whose backing array holds the frame handed to the callback. In scan mode CapFunc
     * copies m_pFBNew into it only after ScanDirtyRect, so during the scan it still holds the
     * previous frame. In direct-grab mode it receives the encoded bytes, and its limit is set to
     * their length.
     */
    private ByteBuffer m_pFBOld = null;
    /**
     * Direct buffer that each grab writes into. Every time a new one is allocated it is passed to
     * WPSUtilJniWrapper.InitBuffer, so any new allocation site must repeat that call.
     */
    private ByteBuffer m_pFBNew = null;
    /**
     * Receives the native scan result as records of four little-endian ints (left, top, right,
     * bottom), 16 bytes each, so 512 bytes hold 32 rectangles.
     */
    private ByteBuffer vecRectBlk = ByteBuffer.allocate(512);
    /**
     * One instance is reused for every block sent, so the callback sees its fields overwritten on
     * the next call.
     */
    public IMAGE_BLOCK m_ImageBlock = new IMAGE_BLOCK();
    private OnErrorEventListener errorEventListener = null;
    /**
     * Callback set by Open; it receives every image block together with m_pParameter.
     */
    private DLCAP_IB_FUNC m_IBFunc = null;
    private byte[] m_pParameter;
    /**
     * Degrees of rotation. Multiples of 180 keep width and height, other values swap them, and any
     * value that is not a multiple of 360 triggers RotateBitmap.
     */
    private int m_nRotateDegree;
    private COLOR_FORMAT m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
    private boolean m_bRGB565 = false;
    /**
     * Target frames per second. FrameTimeControl divides 1000 by it, so it must be positive; 50
     * gives a 20 ms period.
     */
    private int m_nMaxFPS = 50;
    /**
     * Output row length in pixels, padded so each row is a multiple of 4 bytes; Open derives it
     * from m_nOutWidth and m_biBitCount.
     */
    private int m_nFbWidth;
    /**
     * Bits per pixel of the frames sent. It sets the buffer sizes in InitFrameBuffer, so set it
     * before Open.
     */
    private short m_biBitCount = 16;
    /**
     * Bits per pixel of the source, from GetWindowBitCount during Open.
     */
    private short m_biWndBitCount;
    private IBClient.IB_FORMAT m_SelectFmt;
    /**
     * True when source and output bit counts match, so no depth conversion is run.
     */
    private boolean m_bSameBitCount;
    /**
     * True when the requested output width and height equal the source size, so no resize is run.
     */
    private boolean m_bSameRectSize;
    private int m_nOutWidth;
    private int m_nOutHeight;
    private int m_nWndWidth;
    private int m_nWndHeight;
    /**
     * Device handle from openH264DevNode. It is set only on the generic H.264 path and stays 0 on
     * the others.
     */
    private int fbDevFd = 0;
    private Matrix mtx = new Matrix();
    private View m_hCapWnd = null;
    /**
     * Volatile because control methods write it from other threads while the capture loop polls it
     * at each step.
     */
    private volatile STATUS m_nStatus = STATUS.STATUS_STOP;
    private int m_nDozeCount = 0;
    /**
     * Passed to the native dirty-rectangle scanner unchanged.
     */
    private int m_nRectDist = 32;
    private int m_nMaxFrameTime = 250;
    /**
     * One-element arrays serve as out-parameters for getFBInfo. They are static so the static
     * GetFbColorFormat can read them, and all instances share the values written last.
     */
    static long[] smem_len = null;
    static long[] line_length = null;
    static int[] xres = null, yres = null;
    static long[] xoffset = null;
    static long[] yoffset = null;
    static int[] bits_per_pixel = null;
    static int[] roffset = null;
    static int[] goffset = null;
    static int[] boffset = null;

    /**
     * Pixel layout codes returned by GetFbColorFormat and compared against in GrabFullScreen.
     */
    static final int FMT_RGB565 = 0;
    static final int FMT_BGR565 = 1;
    static final int FMT_RGBA8888 = 2;
    static final int FMT_BGRA8888 = 3;
    static final int FMT_ARGB8888 = 4;
    static final int FMT_ABGR8888 = 5;
    /**
     * True only when both m_bSameRectSize and m_bSameBitCount hold; it selects the no-conversion
     * path in GrabFullScreen.
     */
    private boolean m_bSameSize = false;

    /**
     * Each construction replaces the static arrays, so GetFbColorFormat needs at least one
     * instance built before it is called.
     */
    public DLCapCore() {
        smem_len = new long[1];
        line_length = new long[1]; // offset to the next line in Bytes
        xres = new int[1];
        yres = new int[1];
        xoffset = new long[1];
        yoffset = new long[1];
        bits_per_pixel = new int[1]; // 8bpp is palette mode in linux
        roffset = new int[1];
        goffset = new int[1];
        boffset = new int[1];
    }

    public void SetErrorEventListener(OnErrorEventListener onErrorEventListener) {
        errorEventListener = onErrorEventListener;
    }

    /**
     * Does nothing without a listener. CapFunc calls it from a separate thread when a capture
     * error stops the loop.
     */
    public void OnError(int nReason) {
        if (errorEventListener != null) {
            errorEventListener.OnError(nReason);
        }
    }

    // RGB: 0, BGR: 1
    public static int GetFbColorFormat() {
        // Matches bit depth and the red, green and blue bit offsets against known layouts. For
        // example, 32 bpp with red at 0, green at 8 and blue at 16 gives FMT_RGBA8888, and the
        // same depth with blue at 0 and red at 16 gives FMT_BGRA8888.
        int fb_format = FMT_RGB565;
        if (bits_per_pixel[0] == 16 && roffset[0] == 0 && goffset[0] == 5 && boffset[0] == 11)
            fb_format = FMT_RGB565;
        else if (bits_per_pixel[0] == 16 && boffset[0] == 0 && goffset[0] == 5 && roffset[0] == 11)
            fb_format = FMT_BGR565;
        else if (bits_per_pixel[0] == 32 && roffset[0] == 0 && goffset[0] == 8 && boffset[0] == 16)
            fb_format = FMT_RGBA8888;
        else if (bits_per_pixel[0] == 32 && boffset[0] == 0 && goffset[0] == 8 && roffset[0] == 16)
            fb_format = FMT_BGRA8888;
        else if (bits_per_pixel[0] == 32 && roffset[0] == 8 && goffset[0] == 16 && boffset[0] == 24)
            fb_format = FMT_ARGB8888;
        else if (bits_per_pixel[0] == 32 && boffset[0] == 8 && goffset[0] == 16 && roffset[0] == 24)
            fb_format = FMT_ABGR8888;
        else {
            Log.w("AWSENDER", String.format("DLCapCore:: Frame buffer color foramt unknown: red-off: %d, green-off: %d, blue-off: %d", roffset[0], goffset[0],
                    boffset[0]));
            // Unrecognised offsets fall back by depth alone: 16 bpp to BGR565, 32 bpp to RGBA8888.
            if (bits_per_pixel[0] == 16) {
                Log.i("AWSENDER", "DLCapCore:: Auto set to " + "BGR565");
                fb_format = FMT_BGR565;
            }
            else if (bits_per_pixel[0] == 32) {
                Log.i("AWSENDER", "DLCapCore:: Auto set to " + "RGBA8888");
                fb_format = FMT_RGBA8888;
            }
            else {
                // Any other depth keeps the initial FMT_RGB565 value.
                Log.e("AWSENDER", "DLCapCore:: Unknown color format and incompatible color depth will cause a fatal error soon!");
            }
        }
        return fb_format;
    }

    /**
     * Convert RGBA8888 (Android) to BGRA8888 (Windows) only for LZO format.
     */
    public void ConvertBufferColor() {
        m_pFBNew.rewind();
        if (m_pFBNew.hasArray()) {
            byte[] pixArray = m_pFBNew.array();
            // Swaps bytes 0 and 2 of every 4-byte pixel, exchanging red and blue in place. The
            // length is the window size at the output bit count; a 2x1 frame at 32 bpp is 8 bytes,
            // so i takes 0 and 4.
            for (int i = 0; i < m_nWndWidth * m_nWndHeight * m_biBitCount / 8; i += 4) {
                byte tmp = pixArray[i];
                pixArray[i] = pixArray[i + 2];
                pixArray[i + 2] = tmp;
            }
        } else {
            // Buffers without an accessible array are converted by the native side instead.
            WPSUtilJniWrapper.ConvertBufferColor();
        }
    }

    @Override
    public void SetWindowCapture(View hCapWnd) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetWindowCapture %s", ((hCapWnd == null) ? "null" : hCapWnd)));
        // With null, GetWindowSize, GetWindowBitCount and InitFrameBuffer use the device
        // framebuffer instead of a View.
        m_hCapWnd = hCapWnd;
    }

    @Override
    public void SetRotateDegree(int nRotateDegree) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetRotateDegree %d", nRotateDegree));
        m_nRotateDegree = nRotateDegree;
        mtx.postRotate(m_nRotateDegree);
    }

    @Override
    public void SetSelectFmt(IBClient.IB_FORMAT selectFmt) {
        Log.d("AWSENDER", String.format("DLCapCore:: SetSelectFmt %s", selectFmt));
        // LZO_FMT together with an RGBA8888 framebuffer makes GrabFullScreen swap red and blue
        // before sending.
        m_SelectFmt = selectFmt;
    }

    @Override
    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
        // Results go into index 0 of each buffer after a rewind. In framebuffer mode the loop
        // retries up to about 1000 times, 10 ms apart, until both stored values are non-negative.
        // Every pass sleeps, including a successful first one.
        Log.v("AWSENDER", "DLCapCore:: GetWindowSize");

        int nRetry = 0, bpp = 0, linelen = 0;
        int nWndWidth = 0, nWndHeight = 0;

        if (null == m_hCapWnd) {
            do {
                nWidth.rewind();
                nHeight.rewind();

                // The width is the line length in bytes divided by bytes per pixel, which is the
                // row stride in pixels. For example, 2560 bytes at 32 bpp gives 640. A bpp of 0
                // yields -1, which keeps the loop retrying.
                if (m_nRotateDegree % 180 == 0) {
                    bpp = WPSUtilJniWrapper.getFBBPP();
                    linelen = (int) WPSUtilJniWrapper.getFBLineLen();
                    Log.d("AWSENDER", String.format("DLCapCore:: bpp = %d, linelen = %d", bpp, linelen));

                    nWndWidth = bpp != 0 ? (int) (WPSUtilJniWrapper.getFBLineLen() / (WPSUtilJniWrapper.getFBBPP() / 8)) : -1;
                    nWndHeight = WPSUtilJniWrapper.getFBYRes();
                    // Hardware capture modes report their configured encoder size instead of the
                    // framebuffer size. The loop condition then tests those values, not nWndWidth
                    // and nWndHeight.
                    if (Global.bUseHisi264) {
                        nWidth.put(Global.Hisi264Width);
                        nHeight.put(Global.Hisi264Height);
                    }
                    else if (Global.bUseMstar264) {
                        nWidth.put(Global.Mstar264Width);
                        nHeight.put(Global.Mstar264Height);
                    }
                    else if (Global.bUseAm264) {
                        nWidth.put(Global.Am264Width);
                        nHeight.put(Global.Am264Height);
                    }
                    else if (Global.bUseHisiJpegCap) {
                        nWidth.put(Global.HisiJpegWidth);
                        nHeight.put(Global.HisiJpegHeight);
                    }
                    else {
                        nWidth.put(nWndWidth);
                        nHeight.put(nWndHeight);
                    }

                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d", m_nRotateDegree, nWndWidth, nWndHeight));
                } else {
                    // For 90 or 270 degrees the framebuffer's height becomes the width and its
                    // stride becomes the height.
                    nWndWidth = WPSUtilJniWrapper.getFBYRes();
                    nWndHeight = WPSUtilJniWrapper.getFBBPP() != 0 ? (int) (WPSUtilJniWrapper.getFBLineLen() / (WPSUtilJniWrapper.getFBBPP() / 8)) : -1;
                    if (Global.bUseHisi264) {
                        nWidth.put(Global.Hisi264Width);
                        nHeight.put(Global.Hisi264Height);
                    }
                    else if (Global.bUseMstar264) {
                        nWidth.put(Global.Mstar264Width);
                        nHeight.put(Global.Mstar264Height);
                    }
                    else if (Global.bUseAm264) {
                        nWidth.put(Global.Am264Width);
                        nHeight.put(Global.Am264Height);
                    }
                    else if (Global.bUseHisiJpegCap) {
                        nWidth.put(Global.HisiJpegWidth);
                        nHeight.put(Global.HisiJpegHeight);
                    }
                    else {
                        nWidth.put(nWndWidth);
                        nHeight.put(nWndHeight);
                    }

                    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d", m_nRotateDegree, nWndWidth, nWndHeight));
                }
                if(nRetry >= 1000) {
                    Log.e("AWSENDER","DLCapCore:: Can not get window size");
                    break;
                }
                else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e("AWSENDER", "DLCapCore:: ", e);
                    }
                }
                nRetry++;
            } while (nWidth.get(0) < 0 || nHeight.get(0) < 0);
        } else {
            nWidth.rewind();
            nHeight.rewind();
            // View mode takes the View's current dimensions with no retry.
            nWidth.put(m_hCapWnd.getWidth());
            nHeight.put(m_hCapWnd.getHeight());
        }
    }

    /**
     * Framebuffer mode asks native code for its bpp. View mode maps the drawing cache config to 16
     * or 32, and any other config keeps the default 16.
     */
    public int GetWindowBitCount() {
        Log.v("AWSENDER", "DLCapCore:: GetWindowBitCount");

        int nBitCount = 16;
        if (null == m_hCapWnd) {
            nBitCount = WPSUtilJniWrapper.getFBBPP();
            Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount %d", nBitCount));
        } else {
            m_hCapWnd.setDrawingCacheEnabled(true);
            Bitmap bm = m_hCapWnd.getDrawingCache();
            Bitmap.Config cfg = bm.getConfig();
            if (cfg == Bitmap.Config.RGB_565) {
                nBitCount = 16;
            } else if (cfg == Bitmap.Config.ARGB_8888) {
                nBitCount = 32;
            }
        }
        return nBitCount;
    }

    /**
     * Runs in two phases. First it initialises the native capture matching the Global flags, only
     * when no View is set, and wraps any failure as code -6528201 with "-1". Then it sizes the
     * buffers to m_nFbWidth x m_nOutHeight x bits / 8; for example, 640 x 480 at 16 bpp is 614,400
     * bytes.
     */
    private int InitFrameBuffer() throws WPSException {
        Log.v("AWSENDER", "DLCapCore:: InitFrameBuffer");

        try {
            if (null == m_hCapWnd) {
                if (Global.bGetFrameDirectly) {
                    if (Global.bUseH264) {
                        if(Global.bUseHisi264) {
                            Hisi264CapJniWrapper.Init(Global.Hisi264Width, Global.Hisi264Height);
                        }
                        else if (Global.bUseMstar264) {
                            Mstar264CapJniWrapper.Init(Global.Mstar264Width, Global.Mstar264Height, Global.MstarHasOSD);
                        }
                        else if(Global.bUseAm264 || Global.bUseMediaCodec) {
                            // Nothing
                        }
                        else {
                            fbDevFd = WPSUtilJniWrapper.openH264DevNode(m_nRotateDegree % 360, Global.nQuality);
                        }
                    }
                    else if(Global.bUseHisiJpegCap) {
                        HisiJpegCapJniWrapper.Init(Global.HisiJpegWidth, Global.HisiJpegHeight);
                    }
                    // fbDevFd is logged here even on paths that leave it at 0.
                    Log.d("AWSENDER", "DLCapCore:: JpegFd =" + fbDevFd);
                }
                else {
                    // Without direct grabbing, the framebuffer reader is always initialised, plus
                    // the Hisi JPEG capture when that flag is on.
                    WPSUtilJniWrapper.InitFB();
                    if(Global.bUseHisiJpegCap) {
                        HisiJpegCapJniWrapper.Init(Global.HisiJpegWidth, Global.HisiJpegHeight);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(-6528201, "-1", null, null);
        }

        try {
            Log.d("AWSENDER", "DLCapCore:: Use native to read fb and allocate direct buffer (m_pFBNew) size=" + m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
            if (m_pFBNew != null) {
                // An existing buffer that is large enough is reused by shrinking only its limit,
                // which avoids a new direct allocation and a new InitBuffer call.
                if (m_pFBNew.limit() >= m_nFbWidth * m_nOutHeight * m_biBitCount / 8) {
                    m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                } else {
                    // The old reference is dropped and a collection requested before the larger
                    // allocation, giving the old native memory a chance to be reclaimed first.
                    m_pFBNew = null;
                    System.gc();
                    m_pFBNew = ByteBuffer.allocateDirect((m_nFbWidth * m_nOutHeight * m_biBitCount / 8));
                    Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
                    WPSUtilJniWrapper.InitBuffer(m_pFBNew);
                }
            } else {
                m_pFBNew = ByteBuffer.allocateDirect((m_nFbWidth * m_nOutHeight * m_biBitCount / 8));
                Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
                WPSUtilJniWrapper.InitBuffer(m_pFBNew);
            }

            Log.d("AWSENDER", "DLCapCore:: allocate buffer (m_pFBOld) size=" + m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
            // m_pFBOld is always newly allocated on the heap, because ScanDirtyRect, CapFunc and
            // the encoder paths use its backing array.
            m_pFBOld = ByteBuffer.allocate(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(-6528201, "-2", null, null);
        } catch (OutOfMemoryError e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(-6526000, null, null, e);
        }
        return 0;
    }

    /**
     * Releases the native capture chosen by the same flags InitFrameBuffer used, then always
     * cleans up the framebuffer reader. It then drops both buffers and requests a collection.
     */
    private void ReleaseFrameBuffer() {
        Log.v("AWSENDER", "DLCapCore:: ReleaseFrameBuffer");
        if (Global.bGetFrameDirectly) {
            if (Global.bUseH264) {
                if (Global.bUseHisi264) {
                    Hisi264CapJniWrapper.DeInit();
                }
                else if (Global.bUseMstar264) {
                    Mstar264CapJniWrapper.DeInit();
                }
                else if(Global.bUseAm264) {
                    // Nothing
                }
                else {
                    WPSUtilJniWrapper.closeH264DevNode(fbDevFd);
                }
            }
            else if(Global.bUseHisiJpegCap) {
                HisiJpegCapJniWrapper.DeInit();
            }
        }
        // Free framebuffer in either way
        WPSUtilJniWrapper.CleanUpFB();
        if (m_pFBNew != null) {
            m_pFBNew = null;
        }
        if (m_pFBOld != null) {
            m_pFBOld = null;
        }

        System.gc();
    }

    /**
     * Produces one frame. Direct grabbing leaves encoded bytes in m_pFBOld. The same-size
     * framebuffer or View path leaves raw pixels in m_pFBNew. The conversion path reads the full
     * source into m_pFBNew, then converts depth, resizes and rotates it in place. Failures surface
     * as WPSException.
     */
    private void GrabFullScreen() throws WPSException {
        int bytesJpeg = 0;

        // Query frame buffer information
        if (null == m_hCapWnd) {
            // Framebuffer info is refreshed whenever a later step reads the static fields: every
            // path except direct grabbing at the same size without MediaCodec. A failure is only
            // logged, and the previous values stay in use.
            if (!Global.bGetFrameDirectly || !m_bSameSize || Global.bUseMediaCodec) {
                int ret = WPSUtilJniWrapper.getFBInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel, roffset, goffset, boffset);
                if (ret < 0) {
                    Log.e("AWSENDER", "DLCapCore:: Failed to get frame buffer information.");
                }
            }
        }

        m_pFBNew.rewind();

        try {
            if (m_bSameSize) {
                if (null == m_hCapWnd) {
                    if (Global.bGetFrameDirectly) {
                        // Encoders that take m_pFBNew return a byte count, and that many bytes are
                        // copied to the start of m_pFBOld's array for sending.
                        if (Global.bUseH264) {
                            if(Global.bUseHisi264) {
                                bytesJpeg = Hisi264CapJniWrapper.GetCap(m_pFBNew);
                                m_pFBNew.rewind();
                                m_pFBNew.get(m_pFBOld.array(), 0, bytesJpeg);
                                Log.d("AWSENDER", String.format("DLCapCore:: Hisi264 encode size=%d", bytesJpeg));
                            }
                            else if (Global.bUseMstar264) {
                                bytesJpeg = Mstar264CapJniWrapper.GetCap(m_pFBNew);
                                m_pFBNew.rewind();
                                m_pFBNew.get(m_pFBOld.array(), 0, bytesJpeg);
                            }
                            else if(Global.bUseAm264) {
                                int loop=0;
                                while(loop<100) {
                                    bytesJpeg = 0;
                                    if(bytesJpeg != 0) {
                                        break;
                                    }
                                    else {
                                        TimeUnit.MILLISECONDS.sleep(30);
                                        if(loop == 100) {
                                            bytesJpeg = -1;
                                        }
                                    }
                                    loop++;
                                }
                                m_pFBNew.rewind();
                                m_pFBNew.get(m_pFBOld.array(), 0, bytesJpeg);
                            }
                            else if(Global.bUseMediaCodec) {
                                long T0 = System.currentTimeMillis();
                                WPSUtilJniWrapper.UpdateScreen();

                                long T1 = System.currentTimeMillis();
                                int w = (int) (line_length[0] / (bits_per_pixel[0] / 8));
                                int h = yres[0];
                                if(m_nRotateDegree % 360 != 0)
                                {
                                    CommonUtilityJniWrapper.RotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, w, h, m_biBitCount, m_nRotateDegree);
                                }

                                long T2 = System.currentTimeMillis();
                                int nv12Size = 0;
                                int frameBufFmt = GetFbColorFormat();
                                int isNeonSupport = CheckNeonJniWrapper.IsNeonSupport();
                                m_pFBNew.limit(nv12Size);
                                long T3 = System.currentTimeMillis();
                                for(int loop = 0; loop < 100; loop++) {
                                    if(bytesJpeg <= 0) {
                                        TimeUnit.MILLISECONDS.sleep(30);
                                        if(loop == 100) {
                                            bytesJpeg = -1;
                                        }
                                    }
                                    else if(bytesJpeg > 0) {
                                        break;
                                    }
                                }
                                long T4 = System.currentTimeMillis();
                                long T5 = System.currentTimeMillis();
                                Log.d("AWSENDER", String.format("Cap:%d, Rot:%d, NV12:%d, Enc:%d, Cpy:%d", T1 - T0, T2 - T1, T3 - T2, T4 - T3, T5 - T4));
                            }
                            else {
                                // This path and the camera JPEG path write straight into
                                // m_pFBOld's array.
                                bytesJpeg = WPSUtilJniWrapper.getH264FromDevNode(fbDevFd, m_pFBOld.array(), m_nRotateDegree % 360, Global.nQuality);
                            }
                        }
                        else if(Global.bUseHisiJpegCap) {
                            bytesJpeg = HisiJpegCapJniWrapper.GetCap(m_pFBNew);
                            m_pFBNew.rewind();
                            m_pFBNew.get(m_pFBOld.array(), 0, bytesJpeg);
                        }
                        else if(Global.bUseCameraJpegCap) {
                            bytesJpeg = VirtualFBSurfaceView.getJPEG(m_pFBOld.array());
                        }
                        // A positive count limits m_pFBOld to the encoded length. Zero is only
                        // logged. A negative count throws code -6528202, which makes CapFunc stop
                        // and report through OnError.
                        if (bytesJpeg > 0) {
                            m_pFBOld.limit(bytesJpeg);
                        } else {
                            Log.e("AWSENDER", String.format("DLCapCore:: capture size <= 0 (err: %d)", bytesJpeg));
                            if(bytesJpeg < 0) {
                                throw new WPSException(-6528202, null, null, null);
                            }
                        }
                    } else {
                        // The frame is read into m_pFBNew and rotated in place, using the stride
                        // in pixels as width and yres as height.
                        WPSUtilJniWrapper.UpdateScreen();

                        if(m_nRotateDegree % 360 != 0)
                        {
                            CommonUtilityJniWrapper.RotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, (int) (line_length[0] / (bits_per_pixel[0] / 8)), yres[0], m_biBitCount, m_nRotateDegree);
                        }
                        // Only the RGBA8888 layout is swapped for LZO receivers.
                        if(GetFbColorFormat() == FMT_RGBA8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) { // Only for LZO format
                            Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            ConvertBufferColor();
                        }
                        else if(GetFbColorFormat() == FMT_ARGB8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                        }
                        else if(GetFbColorFormat() == FMT_ABGR8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                            Log.w("AWSENDER", "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                            Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                        }
                    }
                } else {
                    // capture view
                    if (!m_hCapWnd.isDrawingCacheEnabled()) {
                        m_hCapWnd.setDrawingCacheEnabled(true);
                    }
                    Bitmap bm = Bitmap.createBitmap(m_hCapWnd.getDrawingCache());

                    if (bm != null) {
                        bm.copyPixelsToBuffer(m_pFBNew);
                    }
                }
            } else {
                // Re-allocate if m_pFBNew is smaller than the real screen buffer size.
                if ((m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8) > m_pFBNew.capacity()) {
                    Log.i("AWSENDER", "DLCapCore:: The size of m_pFBNew (device frame buffer size) is smaller than the screen buffer size (WxHxBpp). We have to re-allocate.");
                    Log.d("AWSENDER", "DLCapCore:: re-allocate size: " + m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8);
                    if (m_pFBNew != null) {
                        m_pFBNew = null;
                        System.gc();
                    }
                    m_pFBNew = ByteBuffer.allocateDirect((m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8));
                    WPSUtilJniWrapper.InitBuffer(m_pFBNew);
                }
                // The limit is set to the source frame size so the native read and the conversions
                // work on exactly one source frame.
                m_pFBNew.limit((m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8));

                WPSUtilJniWrapper.UpdateScreen();

                // 32-bit RGBA or BGRA pixels are packed in place to BGR565. The limit then shrinks
                // to the 16-bit size, for example 1280x720x16/8 = 1,843,200 bytes.
                if (!m_bSameBitCount) {
                    // need to get the pixel format of the frame buffer
                    int frameBufFmt = GetFbColorFormat();
                    if (FMT_RGBA8888 == frameBufFmt) {
                        CommonUtilityJniWrapper.RGBA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null,
                                m_nWndWidth, m_nWndHeight);
                    } else if (FMT_BGRA8888 == frameBufFmt) {
                        CommonUtilityJniWrapper.BGRA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null,
                                m_nWndWidth, m_nWndHeight);
                    } else if (FMT_ARGB8888 == frameBufFmt) {
                        Log.e("AWSENDER", "DLCapCore:: Need to convert ARGB to BGR565 but not implemented");
                    } else if (FMT_ABGR8888 == frameBufFmt) {
                        Log.e("AWSENDER", "DLCapCore:: Need to convert ABGR to BGR565 but not implemented");
                    }
                    m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);
                } else {
                    // no need bit count conversion
                    if(GetFbColorFormat() == FMT_RGBA8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) { // Only for LZO format
                        Log.w("AWSENDER", "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                        ConvertBufferColor();
                    }
                    else if(GetFbColorFormat() == FMT_ARGB8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                        Log.w("AWSENDER", "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                        Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                    }
                    else if(GetFbColorFormat() == FMT_ABGR8888 && m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT) {
                        Log.w("AWSENDER", "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
                        Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
                    }
                }

                // Resizing runs before rotation. For 90 or 270 degrees the stored window and
                // output sizes are swapped relative to the memory layout, so both calls swap them
                // back to the unrotated layout.
                if (!m_bSameRectSize) {
                    // resize using NEON if support alloc bitmap(32)
                    if (m_biBitCount == 32 && 1 == CheckNeonJniWrapper.IsNeonSupport()) {
                        if (m_nRotateDegree % 180 == 0) {
                            TurboJpegJniWrapper.ResizeRGB32(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndWidth, m_nWndHeight, m_nFbWidth, m_nOutHeight, 1);
                        } else {
                            TurboJpegJniWrapper.ResizeRGB32(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndHeight, m_nWndWidth, m_nOutHeight, m_nFbWidth, 1);
                        }
                        m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                        m_pFBNew.rewind();
                    } else {
                        // Without NEON, or at 16 bpp, the frame is copied into a Bitmap, scaled
                        // with filtering through createScaledBitmap, and copied back.
                        Bitmap bm = null;
                        if (m_nRotateDegree % 180 == 0) {
                            bm = Bitmap.createBitmap(m_nWndWidth, m_nWndHeight,
                                    (m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
                        } else {
                            bm = Bitmap.createBitmap(m_nWndHeight, m_nWndWidth,
                                    (m_biBitCount == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
                        }
                        m_pFBNew.rewind();
                        bm.copyPixelsFromBuffer(m_pFBNew);

                        // resize
                        if (m_nRotateDegree % 180 == 0) {
                            bm = Bitmap.createScaledBitmap(bm, m_nFbWidth, m_nOutHeight, true);
                        } else {
                            bm = Bitmap.createScaledBitmap(bm, m_nOutHeight, m_nFbWidth, true); // by rotate.
                        }

                        // The limit is set to the output size before copying back, and the scaled
                        // bitmap holds exactly that many bytes in either orientation.
                        m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
                        m_pFBNew.rewind();
                        bm.copyPixelsToBuffer(m_pFBNew);
                        bm.recycle();
                        System.gc();
                    }
                }

                // The final rotation works on the output-sized frame. For 90 or 270 degrees it
                // passes the unrotated layout, m_nOutHeight wide and m_nFbWidth tall.
                if (m_nRotateDegree % 360 != 0) {
                    if (m_nRotateDegree % 180 == 0) {
                        CommonUtilityJniWrapper.RotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null,
                                m_nFbWidth, m_nOutHeight, m_biBitCount, m_nRotateDegree);
                    } else {
                        CommonUtilityJniWrapper.RotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(), m_pFBNew.isDirect() ? m_pFBNew : null,
                                m_nOutHeight, m_nFbWidth, m_biBitCount, m_nRotateDegree);
                    }

                }
            }
        } catch (WPSException e) {
            // WPSException codes pass through unchanged. Other exceptions become -6526000, and
            // running out of memory becomes -6527003 with "TOO LARGE".
            throw e; // Rethrow the WPSException.
        } catch (Exception e) {
            throw new WPSException(-6526000, null, null, e);
        } catch (OutOfMemoryError e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
            throw new WPSException(-6527003, "TOO LARGE", null, null);
        }

    }

    @Override
    public void SetCursorMode(boolean bCursorMode) {
        // CapFunc reads this together with m_bCursorOnly to decide whether to skip the grab for
        // one pass.
        m_bCursorMode = bCursorMode;
        Log.d("AWSENDER", String.format("DLCapCore:: SetCursorMode %s.", m_bCursorMode));
    }

    public void SetScreenCapture(int hCapScr) {
        m_nCapScr = hCapScr;
        Log.d("AWSENDER", String.format("DLCapCore:: SetScreenCapture %d.", m_nCapScr));
    }

    @Override
    public void SetMaxFPS(int nMaxFPS) {
        // Takes effect on the next FrameTimeControl call; it must be positive.
        m_nMaxFPS = nMaxFPS;
        Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFPS %d.", m_nMaxFPS));
    }

    @Override
    public void SetColorFormat(COLOR_FORMAT nColorFormat) {
        m_nColorFormat = nColorFormat;
        switch (m_nColorFormat) {
            case CF_16BPP_0555:
            case CF_16BPP_565:
                m_biBitCount = 16;
                m_bRGB565 = (COLOR_FORMAT.CF_16BPP_565 == m_nColorFormat);
                break;
            case CF_32BPP_0888:
            case CF_32BPP_8888:
            case CF_32BPP_X888:
                m_biBitCount = 32;
                break;
            default:
                break;
        }

        Log.d("AWSENDER", String.format("DLCapCore:: SetColorFormat ColorFormat=%s BitCount=%d RGB565=%s.",
                m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    @Override
    public void SetBitCount(short nBitCount) {
        m_biBitCount = nBitCount;
        if (32 == m_biBitCount) {
            m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
        } else if (16 == m_biBitCount) {
            if (m_bRGB565) {
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
            } else {
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
            }
        }

        Log.d("AWSENDER", String.format("DLCapCore:: SetBitCount ColorFormat=%s BitCount=%d RGB565=%s.",
                m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    @Override
    public void Set16BitRGB(boolean bRGB565) {
        m_bRGB565 = bRGB565;
        if (32 == m_biBitCount) {
            m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
        } else if (16 == m_biBitCount) {
            if (m_bRGB565) {
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
            } else {
                m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
            }
        }
        Log.d("AWSENDER", String.format("DLCapCore:: Set16BitRGB ColorFormat=%s BitCount=%d RGB565=%s.",
                m_nColorFormat, m_biBitCount, m_bRGB565));
    }

    @Override
    public void SetRectDist(int nRectDist) {
        // Forwarded to the native scanner on each ScanDirtyRect call.
        m_nRectDist = nRectDist;
        Log.d("AWSENDER", String.format("DLCapCore:: SetRectDist %d.", m_nRectDist));
    }

    @Override
    public void SetMaxFrameTime(int nMaxFrameTime) {
        m_nMaxFrameTime = nMaxFrameTime;
        Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFrameTime %d.", m_nMaxFrameTime));
    }

    @Override
    public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
        nWidth.put(m_nFbWidth);
        nHeight.put(m_nOutHeight);
        Log.d("AWSENDER", String.format("DLCapCore:: GetFrameBufSize Width=%d Height=%d.",
                m_nFbWidth, m_nOutHeight));
    }

    @Override
    public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException {
        Log.v("AWSENDER", "DLCapCore:: Open");
        // Closing first stops any running thread and releases earlier buffers, so Open can be
        // called again on the same instance.
        Close();

        m_IBFunc = IBFunc;
        m_pParameter = pParameter;

        // windows/linux platform: if hCapWnd == NULL, the whole desktop is captured.
        // android platform: if hCapWnd == NULL, the whole framebuffer is captured.
        IntBuffer nWndWidth = IntBuffer.allocate(1);
        IntBuffer nWndHeight = IntBuffer.allocate(1);
        GetWindowSize(nWndWidth, nWndHeight);
        m_nWndWidth = nWndWidth.get(0);
        m_nWndHeight = nWndHeight.get(0);
        Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize Width=%d Height=%d.", m_nWndWidth, m_nWndHeight));

        m_biWndBitCount = (short) GetWindowBitCount();
        Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount BitCount=%d.", m_biWndBitCount));

        // the output window size
        if (nOutWidth <= 0) {
            m_nOutWidth = m_nWndWidth;
        } else {
            m_nOutWidth = nOutWidth;
        }
        if (nOutHeight <= 0) {
            m_nOutHeight = m_nWndHeight;
        } else {
            m_nOutHeight = nOutHeight;
        }

        // 4 bytes alignment.
        int nBytesPerPixel = m_biBitCount / 8;
        int nIntPerLine = (m_nOutWidth * nBytesPerPixel + 3) / 4;
        m_nFbWidth = nIntPerLine * 32 / m_biBitCount;
        // whether need resize using Android API
        if ((m_nOutWidth == m_nWndWidth) && (m_nOutHeight == m_nWndHeight)) {
            m_bSameRectSize = true;
        } else {
            m_bSameRectSize = false;
        }
        // whether need bit count conversion
        if (m_biWndBitCount != m_biBitCount) {
            m_bSameBitCount = false;
        } else {
            m_bSameBitCount = true;
        }
        // A non-short-circuit AND on two booleans, which gives the same result as && here.
        m_bSameSize = m_bSameRectSize & m_bSameBitCount;
        Log.d("AWSENDER", String.format("DLCapCore:: SameSize = %s nOutWidth = %d, m_nWndWidth = %d, " +
                "nOutHeight = %d, m_nWndHeight = %d, m_biWndBitCount = %d, m_biBitCount = %d",
                m_bSameSize, nOutWidth, m_nWndWidth, nOutHeight, m_nWndHeight, m_biWndBitCount, m_biBitCount));
        // Direct frame grabbing only handles the same size and bit count. The global flag is
        // turned off here and turned back on by Close through m_bAutoDisableGetJpegDirectly.
        if(!m_bSameSize && Global.bGetFrameDirectly) {
            Global.m_bAutoDisableGetJpegDirectly = true;
            Global.bGetFrameDirectly = false;
            Log.w("AWSENDER", "DLCapCore:: GetJpegDirectly option can't use in different size pair! Auto disable it.");
        }

        // Returns 0 on success; InitFrameBuffer throws on any failure.
        return InitFrameBuffer();
    }

    @Override
    public boolean Start() {
        Log.v("AWSENDER", "DLCapCore:: Start");

        if (STATUS.STATUS_PLAY != m_nStatus) {
            EndThreadTender();
            m_nStatus = STATUS.STATUS_STOP;

            if (0 != StartThreadTender()) {
                return false;
            } else {
                m_nStatus = STATUS.STATUS_PLAY;
            }
        }
        return true;
    }

    @Override
    public void RefreshScreen() {
        // The next pass sends the whole frame. The flag also lets the paused loop run a single
        // pass.
        m_bRefreshing = true;
        Log.v("AWSENDER", "DLCapCore:: Set RefreshScreen.");
    }

    @Override
    public void Pause() {
        m_bPauseReady = false;
        m_nStatus = STATUS.STATUS_PAUSE;
        for (int i = 0; i < 30; i++) {
            try {
                if ((m_nStatus == STATUS.STATUS_PAUSE) && m_bPauseReady || m_nStatus != STATUS.STATUS_PAUSE) {
                    break;
                }
                if ((m_nStatus == STATUS.STATUS_PAUSE) && (m_bPauseReady == false)) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
            } catch (InterruptedException e) {
                Log.e("AWSENDER", "DLCapCore::" + e);
            }
        }
        Log.v("AWSENDER", "DLCapCore:: Set Pause.");
    }

    @Override
    public void Resume() {
        // Only changes the status; a paused loop notices within its 100 ms sleep.
        m_nStatus = STATUS.STATUS_PLAY;
        Log.v("AWSENDER", "DLCapCore:: Resume.");
    }

    @Override
    public STATUS GetStatus() {
        return m_nStatus;
    }

    @Override
    public void Stop() {
        // EndThreadTender joins the capture thread, so this must not be called on that thread, for
        // example from the image-block callback.
        m_nStatus = STATUS.STATUS_STOP;
        Log.v("AWSENDER", "DLCapCore:: Set Stop.");
        EndThreadTender();
    }

    @Override
    public void Close() {
        // Stop runs before ReleaseFrameBuffer so the loop is no longer using the buffers when they
        // are dropped.
        Stop();
        ReleaseFrameBuffer();
        // This undoes the auto-disable from Open once its buffers are released.
        if(Global.m_bAutoDisableGetJpegDirectly) {
            Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
            Global.bGetFrameDirectly = true;
            Global.m_bAutoDisableGetJpegDirectly = false;
        }
        Log.v("AWSENDER", "DLCapCore:: Close.");
    }

    /**
     * Runs on the capture thread until the status is stop. Each pass grabs a frame, builds the
     * rectangle list, copies the frame into m_pFBOld, sends it and sleeps out the rest of the
     * frame period. A WPSException ends the loop and is reported through OnError.
     */
    private int CapFunc() {
        // lRectList save RECT which must be send
        RectAlgebra lRectList = new RectAlgebra();

        Global.screenBenchmark.setInit();
        Global.screenBenchmark.setStartTime(System.currentTimeMillis());

        while (STATUS.STATUS_STOP != m_nStatus) {
            try {
                if ((STATUS.STATUS_PAUSE == m_nStatus) && (m_bRefreshing == false)) {
                    try {
                        // Setting m_bPauseReady is the acknowledgement Pause waits for.
                        m_bPauseReady = true;
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        Log.w("AWSENDER", e);
                    }
                    continue;
                } else {
                    m_bPauseReady = false;
                }

                m_nDozeCount++;
                boolean bRefreshing = false;
                boolean bClear = false;
                m_timeLastCap = System.currentTimeMillis();

                long dwT0 = System.currentTimeMillis();
                // With both cursor flags set, this pass skips the grab and clears the one-shot
                // m_bCursorOnly.
                if (m_bCursorOnly && m_bCursorMode) {
                    m_bCursorOnly = false;
                } else {
                    lRectList.Clear();
                    // Clear and whole shot for no dirty rectangle mechanism.
                    if (Global.bGetFrameDirectly || !Global.bEnableScanDirtyRect)
                    {
                        bRefreshing = true;
                    } else if (m_timeLastCap - m_timeLastSend > 2000) {
                        bRefreshing = true;
                    } else {
                        bRefreshing = m_bRefreshing;
                    }
                    // The one-shot flags are consumed before the grab, so a request that arrives
                    // during the grab applies to the next pass.
                    m_bRefreshing = false;
                    bClear = m_bClear;
                    m_bClear = false;
                    GrabFullScreen();
                }

                // Scan screen for dirty rectangles
                if (!Global.bGetFrameDirectly)
                {
                    // The full-frame rectangle uses inclusive bounds, 0..width-1 and 0..height-1.
                    lRectList.Clear();
                    if (bRefreshing || bClear) {
                        lRectList.Add(new RECT(0, 0, m_nOutWidth - 1, m_nOutHeight - 1));
                    } else {
                        ScanDirtyRect(lRectList);
                    }
                }

                if (lRectList.GetRectList().size() > 0) {
                    // In scan mode the new frame reaches m_pFBOld only after the scan, and only
                    // when there is something to send. Direct mode already wrote m_pFBOld during
                    // the grab.
                    if (!Global.bGetFrameDirectly)
                    {
                        m_pFBNew.rewind();
                        m_pFBNew.get(m_pFBOld.array(), 0, m_nOutWidth * m_nOutHeight * m_biBitCount / 8);
                    }
                }

                // A stop status returned by SendImageBlock ends the loop.
                if (STATUS.STATUS_STOP != SendImageBlock(lRectList, bRefreshing, bClear)) {
                    m_bClear = false;
                } else {
                    break;
                }

                FrameTimeControl(System.currentTimeMillis() - dwT0);
                lRectList.Clear();

                long dwT5 = System.currentTimeMillis();

                // Record the benchmark only if the screen has changed
                if (m_nDiffArea > 0) {
                    Global.screenBenchmark.setValue(dwT5 - dwT0);
                }

            } catch (WPSException e) {
                Global.screenBenchmark.setEndTime(System.currentTimeMillis());
                Log.e("AWSENDER", "DLCapCore:: ", e);
                // Setting the stop status ends the loop. Reporting from a new thread lets the
                // listener call Stop or Close, which join this thread, without it waiting on
                // itself.
                m_nStatus = STATUS.STATUS_STOP;
                new Thread() {
                    @Override
                    public void run() {
                        OnError(e.getErrorCode());
                    }
                }.start();
            }
        }

        Global.screenBenchmark.setEndTime(System.currentTimeMillis());

        return 0;
    }

    /**
     * The native scanner returns a rectangle count and writes that many records into vecRectBlk's
     * array. Each record is read back as four ints and passed to lRectList.Join.
     */
    private void ScanDirtyRect(RectAlgebra lRectList) {
        vecRectBlk.rewind();

        int numRect = WPSUtilJniWrapper.ScanDirtyRect(m_pFBOld.array(), null, m_nFbWidth, m_nOutWidth, m_nOutHeight, m_biBitCount, m_nRectDist, vecRectBlk.array());

        vecRectBlk.rewind();
        // A heap ByteBuffer starts big-endian, so the order must be switched before the reads to
        // match the little-endian records.
        vecRectBlk.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < numRect; i++) {
            int left = vecRectBlk.getInt();
            int top = vecRectBlk.getInt();
            int right = vecRectBlk.getInt();
            int bottom = vecRectBlk.getInt();
            lRectList.Join(new RECT(left, top, right, bottom));
        }
    }

    /**
     * Handles three cases. With no rectangles in scan mode, an empty block is sent. In scan mode,
     * one block is sent per rectangle. In direct mode, a single full-frame block is sent. Returns
     * the current status, or stop as soon as it is seen.
     */
    private STATUS SendImageBlock(RectAlgebra lRectList, boolean bRefreshing, boolean bClear) throws WPSException {
        m_nDiffArea = 0;

        // zero lRectList && has frame need send && no need to quit
        if ((lRectList.GetRectList().size() == 0) && (STATUS.STATUS_PAUSE != m_nStatus) && !Global.bGetFrameDirectly) {
            int x1 = -1;
            int y1 = -1;
            int x2 = -1;
            int y2 = -1;

            m_ImageBlock.pFB = m_pFBOld;
            m_ImageBlock.lMilliseconds = 0;
            m_ImageBlock.lBytes = 0;
            m_ImageBlock.rectIB.left = x1;
            m_ImageBlock.rectIB.top = y1;
            m_ImageBlock.rectIB.right = x2;
            m_ImageBlock.rectIB.bottom = y2;
            m_ImageBlock.bRefresh = false;
            m_ImageBlock.bClear = false;
            m_ImageBlock.usIbSerialNum = 1;
            m_ImageBlock.usIbTotalNum = 1;
            m_ImageBlock.nColorFormat = this.m_nColorFormat;
            if (STATUS.STATUS_STOP == m_nStatus) {
                return STATUS.STATUS_STOP;
            }
            if(m_IBFunc != null && m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0 ) {
                m_bClear = true;
            }
        } else {

            if(!Global.bGetFrameDirectly)
            {
                int i = 0;
                for (ListIterator<RECT> li = lRectList.GetRectList().listIterator(); li.hasNext();) {
                    RECT rect = li.next();

                    // Each rectangle grows by one pixel inside the frame, then left and top round
                    // down to even and right and bottom round up to odd, giving even width and
                    // height. In a 100x100 frame, (5,3)-(10,7) becomes (4,2)-(11,8) and then
                    // (4,2)-(11,9), which is 8x8.
                    if (rect.left > 0) {
                        rect.left--;
                    }
                    if (rect.right < m_nOutWidth - 1) {
                        rect.right++;
                    }
                    if (rect.top > 0) {
                        rect.top--;
                    }
                    if (rect.bottom < m_nOutHeight - 1) {
                        rect.bottom++;
                    }

                    if (0 != (rect.left % 2)) {
                        rect.left--;
                    }
                    // At the frame edge no rounding happens, so an odd output width can leave an
                    // odd-width rectangle.
                    if (0 == (rect.right % 2) && rect.right < m_nOutWidth - 1) {
                        rect.right++;
                    }
                    if (0 != (rect.top % 2)) {
                        rect.top--;
                    }
                    if (0 == (rect.bottom % 2) && rect.bottom < m_nOutHeight - 1) {
                        rect.bottom++;
                    }

                    int x1 = rect.left;
                    int y1 = rect.top;
                    int x2 = rect.right;
                    int y2 = rect.bottom;

                    // The first send uses the capture time as the last send time, so its
                    // lMilliseconds is 0.
                    if (m_timeLastSend == 0) {
                        m_timeLastSend = m_timeLastCap;
                    }
                    m_ImageBlock.pFB = m_pFBOld;
                    // Milliseconds since the previous send. m_timeLastSend is updated after each
                    // block, so later blocks of the same pass carry 0.
                    m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
                    // Raw pixel bytes of the rectangle; 8x8 at 16 bpp is 128 bytes.
                    m_ImageBlock.lBytes = (x2 - x1 + 1) * (y2 - y1 + 1) * m_biBitCount / 8;
                    m_ImageBlock.rectIB.left = x1;
                    m_ImageBlock.rectIB.top = y1;
                    m_ImageBlock.rectIB.right = x2;
                    m_ImageBlock.rectIB.bottom = y2;
                    m_ImageBlock.bRefresh = bRefreshing;
                    m_ImageBlock.bClear = bClear ? true : bRefreshing;
                    // Serial numbers run from 1 to the list size, so the callback can tell when a
                    // frame's blocks are complete.
                    m_ImageBlock.usIbSerialNum = (short) (++i);
                    m_ImageBlock.usIbTotalNum = (short) lRectList.GetRectList().size();
                    m_ImageBlock.nColorFormat = this.m_nColorFormat;

                    m_nDiffArea += (x2 - x1 + 1) * (y2 - y1 + 1);

                    if (STATUS.STATUS_STOP == m_nStatus) {
                        return STATUS.STATUS_STOP;
                    }

                    // Pausing without a refresh drops the rest of this frame's rectangles.
                    if ((STATUS.STATUS_PAUSE == m_nStatus) && (bRefreshing == false)) {
                        break;
                    }

                    if(m_IBFunc != null && m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0 ) {
                        m_bClear = true;
                    }
                    m_timeLastSend = m_timeLastCap;
                    m_nDozeCount = 0;
                }
            }
            else
            {
                // The full-frame rectangle stays unchanged through the adjustments below, because
                // each bounds check fails at the frame edges. lBytes is computed from the
                // rectangle, not from the encoded length in m_pFBOld's limit.
                int x1 = 0;
                int y1 = 0;
                int x2 = m_nOutWidth - 1;
                int y2 = m_nOutHeight - 1;
                int i = 0;

                if (x1 > 0) {
                    x1--;
                }
                if (x2 < m_nOutWidth - 1) {
                    x2++;
                }
                if (y1 > 0) {
                    y1--;
                }
                if (y2 < m_nOutHeight - 1) {
                    y2++;
                }

                if (0 != (x1 % 2)) {
                    x1--;
                }
                if (0 == (x2 % 2) && x2 < m_nOutWidth - 1) {
                    x2++;
                }
                if (0 != (y1 % 2)) {
                    y1--;
                }
                if (0 == (y2 % 2) && y2 < m_nOutHeight - 1) {
                    y2++;
                }

                if (m_timeLastSend == 0) {
                    m_timeLastSend = m_timeLastCap;
                }
                m_ImageBlock.pFB = m_pFBOld;
                m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
                m_ImageBlock.lBytes = (x2 - x1 + 1) * (y2 - y1 + 1) * m_biBitCount / 8;
                m_ImageBlock.rectIB.left = x1;
                m_ImageBlock.rectIB.top = y1;
                m_ImageBlock.rectIB.right = x2;
                m_ImageBlock.rectIB.bottom = y2;
                m_ImageBlock.bRefresh = bRefreshing;
                m_ImageBlock.bClear = bClear ? true : bRefreshing;
                m_ImageBlock.usIbSerialNum = (short) (++i);
                m_ImageBlock.usIbTotalNum = 1;
                m_ImageBlock.nColorFormat = this.m_nColorFormat;

                m_nDiffArea += (x2 - x1 + 1) * (y2 - y1 + 1);

                if (STATUS.STATUS_STOP == m_nStatus) {
                    return STATUS.STATUS_STOP;
                }

                if(m_IBFunc != null && m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0 ) {
                    m_bClear = true;
                }
                m_timeLastSend = m_timeLastCap;
                m_nDozeCount = 0;
            }
        }

        return m_nStatus;
    }

    /**
     * Sleeps for the rest of the frame period. At 50 fps the period is 20 ms: a 12 ms pass sleeps
     * 8 ms, and a 25 ms pass does not sleep. An interrupt simply ends the sleep.
     */
    private void FrameTimeControl(long timeSpend) {
        try {
            long sleepTime = 1000 / m_nMaxFPS - timeSpend;
            if (sleepTime > 0) {
                TimeUnit.MILLISECONDS.sleep(sleepTime);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Handle of the running capture thread, joined by EndThreadTender.
     */
    private Thread m_hCapThread = null;
    /**
     * Starts true so the first pass sends the whole frame.
     */
    private boolean m_bRefreshing = true;
    /**
     * Starts true so the first blocks carry the clear flag.
     */
    private boolean m_bClear = true;
    private boolean m_bCursorOnly = false;
    /**
     * m_timeLastCap is the start time of the current pass. m_timeLastSend is the capture time of
     * the last block sent, with 0 meaning none yet.
     */
    private long m_timeLastCap = 0L;
    private long m_timeLastSend = 0L;
    private boolean m_bCursorMode = false;
    private int m_nCapScr = 0;
    /**
     * Volatile handshake flag: the capture loop sets it while paused and Pause polls it.
     */
    private volatile boolean m_bPauseReady;
    /**
     * Pixel area sent by the last SendImageBlock call. It is reset at each call and gates the
     * benchmark in CapFunc.
     */
    private int m_nDiffArea = 0;

    /**
     * Starts a thread that runs CapFunc. With Am264 capture it first waits 2000 ms, and an
     * interrupt during that wait is printed and capture still starts.
     */
    protected void CapThread(ThreadGroup threadgroup, String s) {
        m_hCapThread = new Thread(threadgroup, s) {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

                try {
                    if(Global.bUseAm264) {
                        TimeUnit.MILLISECONDS.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CapFunc();
            }
        };

        m_hCapThread.start();
    }

    /**
     * The status is set to playing before the thread starts, so CapFunc's loop condition holds
     * from its first check. Any exception while starting yields -1.
     */
    private int StartThreadTender() {
        boolean bSuccess = false;
        try {
            m_nStatus = STATUS.STATUS_PLAY;
            CapThread(null, "CapThread");
            bSuccess = true;
            Log.v("AWSENDER", "DLCapCore:: StartThread succeed.");
        } catch (Exception e) {
            // do nothing.
        }
        return bSuccess ? 0 : -1;
    }

    /**
     * Sets stop, then waits for the loop to finish its current pass, including any sleep. The
     * handle is not cleared, so later calls join an already-finished thread and return at once.
     */
    private int EndThreadTender() {
        Log.v("AWSENDER", "DLCapCore:: EndThreadTender.");
        m_nStatus = STATUS.STATUS_STOP;
        try {
            if (m_hCapThread != null)
            {
                m_hCapThread.join();
            }

        } catch (Exception e) {
            Log.e("AWSENDER", "DLCapCore:: ", e);
        }
        return 0;
    }
}
