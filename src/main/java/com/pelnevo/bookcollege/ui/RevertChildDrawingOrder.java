/*
 * Reverses drawing order: with 3 children, step 0 draws child 2.
 */
package com.pelnevo.bookcollege.ui;

public class RevertChildDrawingOrder implements ChildDrawingOrderLayout.OnChildDrawingOrderListener {
	@Override
	public int getChildDrawingOrder(int childCount, int i) {
		return childCount - i - 1;
	}
}
