/*
 * Shows the station messages for the user id stored in UserSP as a list, loaded from the server on
 * create and again when the retry image is tapped. Every network path changes the shared
 * userMessageInfos list and then posts to messageHandler, which rebuilds the adapter and chooses
 * between the list and the retry layout. A tap marks an unread message read on the server and
 * opens MessageDetailActivity for a result. A RESULT_OK reply carrying a position removes that row
 * locally. The clear button empties the list only after the server confirms, and both clearing and
 * marking read send the ACTION_UPDATE_USERUI broadcast.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.adapter.MessageAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.model.UserMessageInfo;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_one_btn;
import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {
	private ListView messagelist;
	private TextView top_center;
	private Button top_right;
	private ImageButton top_right1;
	private ImageView top_left,readyToLoadImage;
	private DialogAlert_two_btn dialog;
	private DialogAlert_one_btn dialog_one;
	private LoadingView messageLoadingView;
	private MessageAdapter mAdapter;
	private View readyToLoadLayout;
	
	/**
	 * Set during construction, so it is the activity itself; the dialogs, the adapter and UserSP
	 * all receive it as their Context.
	 */
	private Context context = this;
	
	/**
	 * The only source of rows for the adapter: getData, the clear reply and onActivityResult
	 * change it, then post to messageHandler so the view catches up.
	 */
	private ArrayList<UserMessageInfo> userMessageInfos = new ArrayList<UserMessageInfo>();
	
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed on the main
	 * thread, so each redraw posted with sendEmptyMessage runs on that thread; the message itself
	 * carries nothing and is ignored.
	 */
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// A fresh adapter is built over the same list on every redraw, so a reload, a clear or
			// a removal shows without a separate notify call.
			mAdapter = new MessageAdapter(context, userMessageInfos);
			messagelist.setAdapter(mAdapter);
			messagelist.setVisibility(View.VISIBLE);
			messageLoadingView.stopAnim();
			
			// No rows can mean a failed load, a non-1 result or a cleared list; each shows the
			// retry layout, whose image calls getData again.
			if (userMessageInfos.size() == 0) {
				readyToLoadLayout.setVisibility(View.VISIBLE);
				messageLoadingView.setVisibility(View.GONE);
			}else {
				readyToLoadLayout.setVisibility(View.GONE);
				messageLoadingView.setVisibility(View.GONE);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);
		initUI();
		initListener();
		getData();
	}

	private void initUI() {
		top_center = (TextView) findViewById(R.id.top_center);
		top_right = (Button) findViewById(R.id.top_right);
		top_left = (ImageView) findViewById(R.id.top_left);
		top_right1 = (ImageButton) findViewById(R.id.top_right1);
		readyToLoadLayout = findViewById(R.id.load_layout);
		readyToLoadImage = (ImageView) findViewById(R.id.image_to_load);
		messageLoadingView = (LoadingView) findViewById(R.id.loading_image_view);
		messagelist = (ListView) findViewById(R.id.messageList);
		// This is the state before any reply; getData at the end of onCreate replaces it with the
		// loading animation at once.
		readyToLoadLayout.setVisibility(View.VISIBLE);
		messageLoadingView.setVisibility(View.GONE);
		messagelist.setVisibility(View.GONE);
		top_right.setVisibility(View.GONE);
		top_right1.setVisibility(View.VISIBLE);
		top_center.setText(context.getResources().getString(R.string.message));
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_right1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no rows the button does nothing, so no dialog opens and no request is sent.
				if (userMessageInfos.size()!=0) {
					// 清除所有消息 Alert框
					dialog = new DialogAlert_two_btn(context, "提示", "是否清空所有消息?", "确定", "取消", new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							
							MyHandler myhandler = new MyHandler() {
								
								@Override
								public void success(Message msg) {
									String info = msg.getData().getString("info");
									try {
										JSONObject object = new JSONObject(info);
										// Rows are dropped only on result 1; the redraw posted
										// next then finds size 0 and shows the retry layout.
										if (object.getInt("result") == 1) {
											
											userMessageInfos.clear();
											messageHandler.sendEmptyMessage(0);
											
											Intent intent =new Intent();
											intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
											// Tells listeners of ACTION_UPDATE_USERUI that the
											// messages changed; the same action and type "other"
											// follow a mark-read here and a single delete in the
											// detail screen.
											intent.putExtra("type", "other");
											context.sendBroadcast(intent);
											
										}else {
											// Any other result keeps every row and shows a
											// one-button alert whose button only dismisses it.
											dialog_one = new DialogAlert_one_btn(context, "提示", "清空失败", "确定", new View.OnClickListener() {
												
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
								
								// A transport failure is ignored: no alert appears and the rows
								// stay as they were.
								@Override
								public void failed(Message msg) {
									
								}
							};
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// Only the uid goes with DeleteStationNews here, unlike the detail
							// screen, which adds a messageId for a single message.
							params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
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
			}
		});
		
		messagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// Mark an unread message as read on the server
				final UserMessageInfo tapped = userMessageInfos.get(position);
				// Only a ReadStatus of exactly "0" sends the request. The detail screen opens in
				// every case, without waiting for the reply.
				if (userMessageInfos.get(position).isRead().equals("0")) {
					MyHandler readhandler = new MyHandler() {
						
						@Override
						public void success(Message msg) {
							String info = msg.getData().getString("info");
							try {
								JSONObject object = new JSONObject(info);
								if (object.getInt("result") == 1) {
									// The local flag flips only after the server confirms, on the
									// message tapped, wherever the list has moved it since.
									tapped.setRead("1");
									// mAdapter is set here because a row can only be tapped after
									// messageHandler has attached an adapter.
									mAdapter.notifyDataSetChanged();
									
									Intent intent =new Intent();
									intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
									intent.putExtra("type", "other");
									context.sendBroadcast(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void failed(Message msg) {
							
						}
					};
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
					params.add(new BasicNameValuePair("messageId", userMessageInfos.get(position).getId()));
					new AsyncHttpClientMgrNonModel(
							ServerAction.ChangeStationNewsStatus, params, readhandler);
				}
				
				Intent intent = new Intent();
				intent.putExtra("messageid", userMessageInfos.get(position).getId());
				// The list index travels with the message and comes back from the detail screen
				// after a delete, when onActivityResult removes that index.
				intent.putExtra("messagePostion", position);
				intent.putExtra("title", userMessageInfos.get(position).getTitle());
				intent.putExtra("content", userMessageInfos.get(position).getContent());
				intent.putExtra("time", userMessageInfos.get(position).getTime());
				intent.putExtra("imgs", userMessageInfos.get(position).getImage());
				intent.setClass(context, MessageDetailActivity.class);
				// Request code 0 is never checked on return; onActivityResult reacts to the result
				// code alone.
				startActivityForResult(intent, 0);
			}

		});
		// Reloading starts from scratch, clearing the rows and showing the loading animation
		// before the request goes out.
		readyToLoadImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getData();
			}
		});
	}
	
	/**
	 * Hides both the list and the retry layout so only the animation shows until messageHandler
	 * stops it.
	 */
	public void startEmptyListViewLoadingAnim() {
		readyToLoadLayout.setVisibility(View.GONE);
		messagelist.setVisibility(View.GONE);
		messageLoadingView.setVisibility(View.VISIBLE);
		messageLoadingView.startAnim();
	}
	
	private void getData(){
		
		// Clearing first means a failed or non-1 reply ends with an empty list, and a reload never
		// shows old rows beside new ones.
		userMessageInfos.clear();
		startEmptyListViewLoadingAnim();
		
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					// Only a result of 1 fills the list. Any other result, a bad reply and failed()
					// redraw with what the list holds, empty after the clear, which shows the retry
					// layout.
					if (object.getInt("result") == 1) {
						JSONArray list = object.getJSONArray("dataList");

						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							// Each getString throws JSONException when its key is missing, which
							// ends the loop early. The catch then redraws with whatever rows were
							// added, so if the third object lacks Title, the first two rows show.
							UserMessageInfo userMessageInfo = new UserMessageInfo();
							userMessageInfo.setId(JsonUtil.getString(obj
									.getString("MessageId")));
							userMessageInfo.setTitle(JsonUtil.getString(obj
									.getString("Title")));
							userMessageInfo.setTime(JsonUtil.getString(obj
									.getString("PublishTime")));
							userMessageInfo.setImage(JsonUtil.getString(obj
									.getString("Resources")));
							userMessageInfo.setContent(JsonUtil.getString(obj
									.getString("MessageContent")));
							userMessageInfo.setRead(JsonUtil.getString(obj
									.getString("ReadStatus")));

							userMessageInfos.add(userMessageInfo);
						}
						messageHandler.sendEmptyMessage(0);
						
					}else {
						// Sending non-1 results to failed gives one exit for every unsuccessful
						// case: a redraw that shows the retry layout.
						failed(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					failed(msg);
				}

			}

			@Override
			public void failed(Message msg) {
				messageHandler.sendEmptyMessage(0);
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		// Unlike the AsyncHttpClientMgr call in the clear path, this request is built without a
		// Context; the loading animation started above is this screen's progress display.
		new AsyncHttpClientMgrNonModel(ServerAction.GetStationNews, params, myhandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK, which the detail screen sets after a confirmed delete, changes the list.
		// Back or the top-left button gives RESULT_CANCELED and nothing happens.
		switch (resultCode) {
		case RESULT_OK:
			int messagePostion = data.getExtras().getInt("messagePostion");
			// remove(int) drops by index: a returned position of 2 removes the third row, and
			// later rows move down one place before the redraw.
			userMessageInfos.remove(messagePostion);
			messageHandler.sendEmptyMessage(0);
			break;

		case RESULT_CANCELED:

			break;
		}
	}
}
