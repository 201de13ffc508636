/*
 * Shows a static screen titled with the user_menu2 string, whose only action is the back icon that
 * finishes the activity; the header's right button is hidden since there is nothing to save.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

public class UserMenu2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_menu_2);

		initUI();
		initListener();
	}

	private ImageView top_left;
	private TextView top_center;
	private Button top_right;

	private Context context = this;

	private void initUI() {
		top_left = (ImageView) findViewById(R.id.top_left);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText(getString(R.string.user_menu2));
		top_right = (Button) findViewById(R.id.top_right);
		// GONE, unlike INVISIBLE, also removes the button's space from the header layout.
		top_right.setVisibility(View.GONE);
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
