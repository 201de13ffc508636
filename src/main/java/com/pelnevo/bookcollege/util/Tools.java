/*
 * Lays a stretched, full-size guide image over the layout that holds a given view, and removes it
 * on the first tap.
 */
package com.pelnevo.bookcollege.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Tools {

	/**
	 * 在 viewId 所在的 FrameLayout 上盖一张全屏引导图，点击后移除；key 作为引导图的 tag，同一页面不重复添加
	 */
	public static void setGuidImage(Activity activity, int viewId, int imageRes, String key) {
		View view = activity.findViewById(viewId);
		// The overlay is added to the view's parent, so a missing view or a parent that is not a
		// FrameLayout means nothing is shown.
		if (view == null || !(view.getParent() instanceof FrameLayout)) {
			return;
		}
		final FrameLayout frameLayout = (FrameLayout) view.getParent();
		// The key tag blocks a second copy while one is still shown; once it is tapped away, a
		// later call adds it again.
		if (frameLayout.findViewWithTag(key) != null) {
			return;
		}
		final ImageView guideImage = new ImageView(activity);
		guideImage.setTag(key);
		guideImage.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
		guideImage.setImageResource(imageRes);
		guideImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayout.removeView(guideImage);
			}
		});
		frameLayout.addView(guideImage);
	}
}
