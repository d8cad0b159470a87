/*
 * Lists the pictures of the opened file's folder, using DocAndPicSelection's extension test, sorts
 * them by path and starts at the opened one. showFitted decodes a picture downsampled and scaled
 * to the view, and DocViewer uses it for its pages too. move steps through the list on the UI
 * thread; projection start and stop go through Projection with the photo view.
 */
package com.telverel.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.telverel.official.wifidoc.DocAndPicSelection;
import com.telverel.official.wifidoc.Global;
import com.telverel.official.wifidoc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the pictures of the folder of the file it is opened with (extra "file") one at a time and
 * projects the shown one.
 */
public class PhotoViewer extends Activity {
	private ImageView m_PhotoView;
	private final ArrayList<String> m_Photos = new ArrayList<String>();
	private int m_nIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("AWSENDER", "PhotoViewer:: onCreate()");
		setContentView(R.layout.photoviewer);
		Global.m_PhotoViewerContext = this;
		m_PhotoView = (ImageView) findViewById(R.id.photo_view);
		File file = new File(getIntent().getStringExtra("file"));
		File[] files = file.getParentFile().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && DocAndPicSelection.IsOfType(files[i], DocAndPicSelection.PIC_EXTS))
				m_Photos.add(files[i].getPath());
		}
		Collections.sort(m_Photos);
		// indexOf gives -1 when the opened path is not in the list, for instance a file without a
		// picture extension, and Math.max then starts at the first picture.
		m_nIndex = Math.max(0, m_Photos.indexOf(file.getPath()));
		// After the layout, so the picture is fitted to the view's size.
		m_PhotoView.post(new Runnable() {
			public void run() {
				// With no pictures in the folder the view stays blank.
				if (m_Photos.size() > 0)
					showFitted(m_PhotoView, m_Photos.get(m_nIndex));
			}
		});
	}

	@Override
	protected void onDestroy() {
		stopPlayPhoto();
		if (Global.m_PhotoViewerContext == this)
			Global.m_PhotoViewerContext = null;
		super.onDestroy();
	}

	/** Shows the picture of the file scaled to fit the view, at its top left. */
	static void showFitted(ImageView view, String path) {
		// Before layout a view's size is 0, so the screen's size is used in its place.
		int vw = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
		int vh = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first decode reads only the picture's dimensions, without pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1;
		// The sample size doubles while both halved sides still reach the view: a 4000x3000
		// picture in a 1000x700 view gives 2, then 4 (1000 and 750), and stops at 8 (500),
		// decoding 1000x750.
		while (opt.outWidth / (opt.inSampleSize * 2) >= vw && opt.outHeight / (opt.inSampleSize * 2) >= vh)
			opt.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(path, opt);
		// A missing or unreadable file decodes to null and the view is cleared.
		if (bm == null) {
			Log.w("AWSENDER", "PhotoViewer:: cannot decode " + path);
			view.setImageDrawable(null);
			return;
		}
		// The smaller ratio keeps the whole picture inside the view: 1000x750 into 1000x700 gives
		// 0.933 and 933x700; smaller pictures are scaled up the same way.
		float f = Math.min((float) vw / bm.getWidth(), (float) vh / bm.getHeight());
		// Math.max keeps each side at least 1 pixel, which createScaledBitmap needs.
		view.setImageBitmap(Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * f)),
				Math.max(1, (int) (bm.getHeight() * f)), true));
	}

	private void move(final int nStep) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A step past either end of the list is ignored and the current picture stays.
				if (m_nIndex + nStep >= 0 && m_nIndex + nStep < m_Photos.size()) {
					m_nIndex += nStep;
					showFitted(m_PhotoView, m_Photos.get(m_nIndex));
				}
			}
		});
	}

	public void onStartPlayImage(byte pucSplit) {
		Projection.start(this, m_PhotoView, pucSplit);
	}

	public void onStopPlayImage() {
		Global.isCalledByConferenceControl = false;
		stopPlayPhoto();
	}

	public void playPrePhoto() {
		move(-1);
	}

	public void playNextPhoto() {
		move(1);
	}

	public void stopPlayPhoto() {
		// No follow-up action is passed, as the photo screen has no capture settings to restore.
		Projection.stop(null);
	}
}
