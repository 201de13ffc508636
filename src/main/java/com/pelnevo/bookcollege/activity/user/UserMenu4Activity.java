/*
 * Lets the signed-in user type a feedback message and send it to the server. onCreate inflates the
 * layout, then initUI binds the views and labels the right title button, and initListener wires
 * the back arrow to close the screen and that button to check the text and submit it. SaveOpinion
 * posts the user id from UserSP with the trimmed text through AsyncHttpClientMgr. Its handler
 * reads the JSON "result" field and shows a one-button dialog for success or failure.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_one_btn;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.KeyBoard;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMenu4Activity extends Activity {

	private Context context = UserMenu4Activity.this;
	private ImageView top_left;
	private Button top_right;
	private EditText edit;
	/**
	 * Kept as a field so the button listener built inside the handler can dismiss the same dialog
	 * instance that owns it.
	 */
	private DialogAlert_one_btn dialog_one;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_menu_4);
		// initUI must run first, because initListener attaches listeners to the views it looks up.
		initUI();
		initListener();
	}

	private void initUI() {
		
		edit=(EditText)findViewById(R.id.edit);
		
		top_left = (ImageView) findViewById(R.id.top_left);
		top_right = (Button) findViewById(R.id.top_right);
		top_right.setText(getString(R.string.send));
	}

	private void initListener() {

		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				KeyBoard.hide(context, edit);//关闭软键盘
				// The text is trimmed before the check, so input of only spaces shows the warning
				// toast and sends no request.
				if(edit.getText().toString().trim().equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入您的宝贵意见!", Toast.LENGTH_SHORT).show();
				}else{
					SaveOpinion(edit.getText().toString().trim());
				}
			}
		});

	}
	
	/**
	 * 反馈意见
	 */
	private void SaveOpinion(String content) {
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				Bundle bundle = msg.getData();
				String info = bundle.getString("info");
				try {
					JSONObject json = new JSONObject(info);
					int result = json.getInt("result");
					// Only a result of 1 counts as accepted; any other integer, such as 0, opens
					// the failure dialog.
					if (result == 1) {
						dialog_one = new DialogAlert_one_btn(context, "提示",
								"反馈成功,谢谢！", "确定", new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										dialog_one.dismiss();
										// On success the text is cleared and the screen closed
										// once the user taps the dialog button.
										edit.setText("");
										finish();
									}
								});
					} else {
						dialog_one = new DialogAlert_one_btn(context, "提示",
								"反馈失败", "确定", new View.OnClickListener() {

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

			@Override
			public void failed(Message msg) {

			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		params.add(new BasicNameValuePair("content", content));
		// The constructor itself starts the request; the object is not kept, and the reply arrives
		// through myhandler.
		new AsyncHttpClientMgr(context, ServerAction.SaveOpinion, params, myhandler, true);
	}

}
