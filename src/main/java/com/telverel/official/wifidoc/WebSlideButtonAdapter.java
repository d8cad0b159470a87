/*
 * Supplies two list rows whose text labels offer the web slide on and off choices. getView picks
 * the label by position and uses alternate string resources when the app name contains a marker
 * substring, compared in lower case.
 */
package com.telverel.official.wifidoc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class WebSlideButtonAdapter extends BaseAdapter {
	Context m_Context = null;
	int count = 2;
	String appName = "";
	
	private LayoutInflater mInflater;
	
	public WebSlideButtonAdapter(Context _context) {
		m_Context = _context;
		mInflater = LayoutInflater.from(m_Context);
		appName = m_Context.getString(R.string.app_name);
	}
	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Rows carry no data object or id, so callers must act on the row position alone.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		// A fresh row is inflated on every call, ignoring convertView, which is fine with only two
		// rows.
		v = mInflater.inflate(R.layout.webslide_item, null);
		
		TextView tv = (TextView)v.findViewById(R.id.webslide_text);
		tv.setTextColor(Color.BLACK);
		// Position 0 is the on label and 1 the off label. Any other position keeps the layout's
		// default text.
		if(position == 0)
		{
			if(appName.toLowerCase().contains("airmedia"))
				tv.setText(m_Context.getString(R.string.STR_IDX_BROWSERSLIDE_ON_CRESTRON));
			else
				tv.setText(m_Context.getString(R.string.STR_IDX_BROWSERSLIDE_ON));
		}
		else if(position == 1)
		{
			if(appName.toLowerCase().contains("airmedia"))
				tv.setText(m_Context.getString(R.string.STR_IDX_BROWSERSLIDE_OFF_CRESTRON));
			else
				tv.setText(m_Context.getString(R.string.STR_IDX_BROWSERSLIDE_OFF));
		}
		return v;
	}
}
