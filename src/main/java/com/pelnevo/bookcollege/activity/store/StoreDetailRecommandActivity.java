/*
 * Shows a store's name, description and cover image, all read from the intent extras "name",
 * "content" and "img" that StoreDetailActivity sends, with a back button that closes the screen.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;

/**
 * 书店推荐语
 */
public class StoreDetailRecommandActivity extends Activity
{

	private Context context = this;
	private TextView top_center;
	private Button top_right;
	private ImageView top_left;
	private ImageView iv_store;// 书店封面icon
	private TextView tv_store_name;
	private TextView tv_store_descpriton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI, because findViewById searches it.
		setContentView(R.layout.store_detail);

		initUI();
		initListener();

	}

	private void initUI()
	{
		top_center = (TextView) findViewById(R.id.top_center);
		top_right = (Button) findViewById(R.id.top_right);
		top_left = (ImageView) findViewById(R.id.top_left);

		// The right-hand top button is hidden, so only the title and the back button remain in the
		// top bar.
		top_right.setVisibility(View.GONE);
		top_center.setText(context.getResources().getString(R.string.bookstore_detail));

		iv_store = (ImageView) findViewById(R.id.iv_store);
		tv_store_name = (TextView) findViewById(R.id.tv_store_name);
		tv_store_descpriton = (TextView) findViewById(R.id.tv_store_descpriton);

		// If the starting intent lacks these extras, getStringExtra returns null for them.
		tv_store_name.setText(getIntent().getStringExtra("name"));
		tv_store_descpriton.setText(getIntent().getStringExtra("content"));

		// Loads the cover image using the same storeImageOptions as the detail screen's cover.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("img"), iv_store, MyApplication.storeImageOptions);

	}

	private void initListener()
	{
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

}
