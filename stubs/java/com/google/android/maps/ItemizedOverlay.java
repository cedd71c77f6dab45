package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps add-on's ItemizedOverlay: keeps the items that
 * populate() takes from createItem(i) (getItem); onTap(index) or setFocus(item)
 * reports the new focus to the OnFocusChangeListener as a tap on a marker
 * would.
 */
public abstract class ItemizedOverlay extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private Drawable defaultMarker;
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private OverlayItem focus;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final OverlayItem getItem(int position) {
		return items.get(position);
	}

	public OverlayItem getFocus() {
		return focus;
	}

	public void setFocus(OverlayItem item) {
		focus = item;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}

	/**
	 * Unlike the add-on, where onTap(int) by default does nothing and returns false, this stub
	 * focuses the item, notifying the listener, and returns true.
	 */
	public boolean onTap(int index) {
		setFocus(getItem(index));
		return true;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		onFocusChangeListener = l;
	}
}
