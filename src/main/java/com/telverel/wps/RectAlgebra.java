package com.telverel.wps;

import com.telverel.util.RECT;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A list of rectangles (inclusive coordinates). Join merges a rectangle with every rectangle it
 * overlaps or touches, so the list never holds two that overlap or touch.
 */
public class RectAlgebra {
	private final LinkedList<RECT> m_List = new LinkedList<RECT>();

	public void Clear() {
		m_List.clear();
	}

	public void Add(RECT rect) {
		m_List.add(rect);
	}

	public void Join(RECT rect) {
		RECT merged = new RECT(rect.left, rect.top, rect.right, rect.bottom);
		boolean bMerged = true;
		while (bMerged) {
			bMerged = false;
			for (ListIterator<RECT> li = m_List.listIterator(); li.hasNext();) {
				RECT r = li.next();
				if (r.left <= merged.right + 1 && merged.left <= r.right + 1 && r.top <= merged.bottom + 1
						&& merged.top <= r.bottom + 1) {
					merged.left = Math.min(merged.left, r.left);
					merged.top = Math.min(merged.top, r.top);
					merged.right = Math.max(merged.right, r.right);
					merged.bottom = Math.max(merged.bottom, r.bottom);
					li.remove();
					bMerged = true;
				}
			}
		}
		m_List.add(merged);
	}

	public LinkedList<RECT> GetRectList() {
		return m_List;
	}
}
