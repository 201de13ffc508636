/*
 * An ImageView whose background is the loading frame animation, with methods callers use to start
 * and stop it.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnevo.bookcollege.R;

public class LoadingView extends ImageView {

	/** 动画效果 */
	private AnimationDrawable myAnimDrawable;
	/** 上下文对象 */
	private Context myContext;

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLoadingView(context);

	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoadingView(context);
	}

	public LoadingView(Context context) {
		super(context);
		initLoadingView(context);
	}

	/**
	 * Sets the animation as the background at construction, so its first frame shows before
	 * startAnim is called.
	 */
	public void initLoadingView(Context context) {
		myAnimDrawable = (AnimationDrawable) getResources().getDrawable(
				R.anim.anim_loading);
		setBackgroundDrawable(myAnimDrawable);
	}

	// 启动动画的方法，提供给外部调用
	public void startAnim() {
		// Reloads the drawable because stopAnim clears the field, so a start after a stop still
		// works.
		myAnimDrawable = (AnimationDrawable) getResources().getDrawable(
				R.anim.anim_loading);
		setBackgroundDrawable(myAnimDrawable);
		if (myAnimDrawable != null) {
			myAnimDrawable.start();
		}
	}

	// 停止动画的方法，提供给外部调用
	public void stopAnim() {
		if (myAnimDrawable != null) {
			myAnimDrawable.stop();
			// Clearing the field makes a second stop a no-op; the stopped drawable stays set as
			// the background.
			myAnimDrawable = null;
		}
	}

}
