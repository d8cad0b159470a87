/*
 * Static bridge to the native docgenerator library, declaring native calls for document loading,
 * page image generation and pixel conversion. Its plain static methods handle completion and error
 * events: onThumbDone flags a finished page in one of DocViewer's two status arrays, chosen by the
 * folder in the save path, and onDocumentError stops and closes the viewer.
 */
package com.telverel.wifidocutil;

import android.util.Log;

import com.telverel.official.wifidoc.Global;
import com.telverel.viewer.DocViewer;

public class PicselJniWrapper {
	public static final int STATE_PICSEL_GENING = 0;
	public static final int STATE_PICSEL_GENDONE = 1;
	public static final int STATE_PICSEL_STANDBY = 2;
	public static final int STATE_PICSEL_DOCLOADING = 3;
	public static final int STATE_PICSEL_DOCLOADDONE = 4;
	/**
	 * Starts as STATE_PICSEL_STANDBY, one of the five state codes above.
	 */
	public static int PicselState = STATE_PICSEL_STANDBY;
	public static int PageNum = 0;
	
	static {
 		// A load failure is only logged, so the class still initializes; later native calls then
 		// throw UnsatisfiedLinkError.
 		try{
			System.loadLibrary("docgenerator");
		}catch (UnsatisfiedLinkError	ulerror){  	      
            Log.e("AWSENDER","UtilityJniWrapper:: Unsatisfied Link Error: Failed to load library [docgenerator]!");
        }
	}

	/**
	 * Synchronized, so concurrent callers serialize on the class object.
	 */
	public static synchronized native int picselGenThumb(int mMode, int mDocId, int pageNo,
			int pageNum, int mRotation, String SavePath, boolean mTrial);
	
	public static native void NoMask(byte[] src, int swidth, int sheight, int scanWidth, 
			int xResolution, int yResolution, int left, int top);

	public static native void BGR565ToBGRA8888(byte[] src, int pageNo, int pageNum);

	public static native int picselDocumentLoad(String strDocument, String strMime);	
	
	public static native void picselFinalise();
	
	public static native int stopThumbnailGeneration();

	public static native void documentGetPageDimensions(int i, int width);

	public static native int getPicselState();
	
	public static void onThumbDone(String SavePath, int pageNo, int pageNum) {
		// The play folder is checked first; a null path or one containing neither folder changes
		// nothing, and pageNo must be below the array length.
		if (SavePath != null && SavePath.contains(Global.OfficePlayFolder)) {
			if (DocViewer.BigPicStatList != null)
				DocViewer.BigPicStatList[pageNo] = 1;
		} else {
			if (SavePath != null
					&& SavePath.contains(Global.OfficeThumbFolder)) {
				if (DocViewer.SmallPicStateList != null)
					DocViewer.SmallPicStateList[pageNo] = 1;
			}
		}
	}

	public static void onDocumentLoadDone(String mimetype, int result) {
		Log.i("AWSENDER","PicselJniWrapper::onDocumentLoadDone MIME Type = "
				+ mimetype + " result = " + result);
	}

	public static void onDocumentError(int result) {

		Log.e("AWSENDER","PicselJniWrapper::onDocumentError result = " + result);
		// The casts require the stored context to be a DocViewer.
		if (Global.m_DocViewerContext != null) {
			((DocViewer)Global.m_DocViewerContext).stopPlayDoc();
			((DocViewer)Global.m_DocViewerContext).finish();
		}
	}
	
	/**
	 * Only stores the count in PageNum.
	 */
	public static void setCallGalleryRefresh(int _PageNum) {
		PageNum = _PageNum;
	}	

}
