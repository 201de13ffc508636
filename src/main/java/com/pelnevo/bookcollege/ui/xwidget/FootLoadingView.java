/*
 * Footer view that inflates grid_view_foot_loading into itself and controls the LoadingView with
 * id loading_image_view. startAnim shows the footer and restarts the animation; stopAnim stops it
 * and makes the footer INVISIBLE, so it still takes up its space.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnevo.bookcollege.R;

public class FootLoadingView extends LinearLayout {

	private LoadingView myLoadingAnimView;

	public FootLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLoadingView(context);
	}

	public FootLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoadingView(context);
	}

	public FootLoadingView(Context context) {
		super(context);
		initLoadingView(context);
	}

	public void initLoadingView(Context context) {
		// Inflated without a parent, so the layout's root params are dropped and replaced by the
		// full-width, wrap-height params below.
		View view = LayoutInflater.from(context).inflate(R.layout.grid_view_foot_loading, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(view, params);

		myLoadingAnimView = (LoadingView) view.findViewById(R.id.loading_image_view);
	}

	public void startAnim() {
		// Both methods do nothing if the id was not found.
		if (myLoadingAnimView != null) {
			setVisibility(View.VISIBLE);
			myLoadingAnimView.stopAnim();
			myLoadingAnimView.startAnim();
		}
	}

	public void stopAnim() {
		if (myLoadingAnimView != null) {
			myLoadingAnimView.stopAnim();
			setVisibility(View.INVISIBLE);
		}
	}

}
