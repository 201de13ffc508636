/*
 * Lets a layout hand its child drawing order to a pluggable listener.
 */
package com.pelnevo.bookcollege.ui;

interface ChildDrawingOrderLayout {
	public interface OnChildDrawingOrderListener {
		int getChildDrawingOrder(int childCount, int i);
	}

	public void setOnChildDrawingOrderListener(
			OnChildDrawingOrderListener onChildDrawingOrderListener);
}
