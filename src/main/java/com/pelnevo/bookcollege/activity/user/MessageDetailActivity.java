/*
 * Shows one message that MessageActivity passed in through Intent extras and lets the user delete
 * it on the server. onCreate reads the extras first, then finds the views, wires the listeners,
 * fills the text fields and adds an image view for each URL in the "imgs" JSON array. A confirmed
 * delete sends the ACTION_UPDATE_USERUI broadcast, returns RESULT_OK with the list position the
 * screen was opened with, and finishes so the caller can drop that row. Leaving any other way
 * returns no result data.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_one_btn;
import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends Activity {
	private TextView top_center;
	private Button top_right;
	private ImageButton top_right1;
	private ImageView top_left;
	private TextView message_detail_title,message_detail_time,message_detail_content;
	private LinearLayout ly_img;
	private DialogAlert_two_btn dialog;
	private DialogAlert_one_btn dialog_one;
	
	private String titleString;
	private String timeString;
	private String contentString;
	private String messageid;
	/**
	 * This is the index in the caller's list, not a message id, and it goes back unchanged when a
	 * delete succeeds.
	 */
	private int messagePostion;
	
	private Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		// The extras are read before initData, which writes the title, time and content strings
		// into the views.
		messagePostion = getIntent().getExtras().getInt("messagePostion");
		messageid = getIntent().getExtras().getString("messageid");
		titleString = getIntent().getExtras().getString("title");
		timeString = getIntent().getExtras().getString("time");
		contentString = getIntent().getExtras().getString("content");
		initUI();
		initListener();
		initData();
		initImage();
	}

	private void initUI() {
		top_center = (TextView) findViewById(R.id.top_center);
		top_right = (Button) findViewById(R.id.top_right);
		top_left = (ImageView) findViewById(R.id.top_left);
		top_right1 = (ImageButton) findViewById(R.id.top_right1);
		ly_img = (LinearLayout) findViewById(R.id.ly_img);
		message_detail_title = (TextView) findViewById(R.id.message_detail_title);
		message_detail_time = (TextView) findViewById(R.id.message_detail_time);
		message_detail_content = (TextView) findViewById(R.id.message_detail_content);
		top_right.setVisibility(View.GONE);
		top_right1.setVisibility(View.VISIBLE);
		top_center.setText(context.getResources().getString(R.string.message));
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so the row stays
				// in its list.
				finish();
			}
		});
		top_right1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 删除消息 Alert框
				dialog = new DialogAlert_two_btn(context, "提示", "是否删除该条消息?", "确定", "取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						MyHandler myhandler = new MyHandler() {
							
							@Override
							public void success(Message msg) {
								String info = msg.getData().getString("info");
								try {
									JSONObject object = new JSONObject(info);
									// Only result 1 closes the screen; any other result shows a
									// failure alert and leaves the message open.
									if (object.getInt("result") == 1) {
										Intent intent =new Intent();
										intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
										intent.putExtra("type", "other");
										context.sendBroadcast(intent);
										
										intent.putExtra("type", "other");
										Intent intentback = new Intent();  
										// The key and value match what MessageActivity reads in
										// onActivityResult to remove the row at this index.
										intentback.putExtra("messagePostion", messagePostion);  
										setResult(RESULT_OK, intentback);  
										finish();
									}else {
										dialog_one = new DialogAlert_one_btn(context, "提示", "删除失败", "确定", new View.OnClickListener() {
											
											@Override
											public void onClick(View arg0) {
												dialog_one.dismiss();
												
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							// A transport failure does nothing here: the screen stays open and no
							// alert appears.
							@Override
							public void failed(Message msg) {
								
							}
						};
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
						// The messageId limits the delete to this message, whereas
						// MessageActivity's clear sends the same action with the uid alone.
						params.add(new BasicNameValuePair("messageId", messageid));
						new AsyncHttpClientMgr(context, ServerAction.DeleteStationNews, params, 
								myhandler, true);
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	private void initData(){
		message_detail_title.setText(titleString);
		message_detail_time.setText(timeString);
		message_detail_content.setText(contentString);
	}
	
	private void initImage(){
		// The value is parsed as a JSON array of image URLs; a malformed value throws
		// JSONException, which is caught, so the screen then shows only the text.
		String imgs = getIntent().getStringExtra("imgs");
		try {
			JSONArray jr = new JSONArray(imgs);
			for (int i = 0; i < jr.length(); i++) {
				// Each URL gets its own centered ImageView, which ImageLoader fills asynchronously
				// using the app-wide storeImageOptions.
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				ImageLoader.getInstance().displayImage(jr.get(i).toString(), iv, MyApplication.storeImageOptions);
				ly_img.addView(iv);
				// An empty TextView 10 pixels high follows each image as a spacer, so three URLs
				// add six children to ly_img.
				TextView line = new TextView(context);
				line.setHeight(10);
				ly_img.addView(line);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
