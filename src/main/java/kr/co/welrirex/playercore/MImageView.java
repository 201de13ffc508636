package kr.co.welrirex.playercore;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * Image app object, and the opaque bars that cover the area outside the content.
 */
class MImageView extends ImageView {

	MImageView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
}
