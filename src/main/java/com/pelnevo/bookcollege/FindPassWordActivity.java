/*
 * Runs a two-stage password recovery on one activity by swapping its content view. The first
 * layout takes a phone number or email, checks it with isMobileNO and isEmail, and asks the server
 * for a dynamic code through GetDynamicCode. On result 1, the success handler stores username and
 * type, switches to the reset layout with showResetUI, and starts the MyCount countdown. The reset
 * layout can resend the code or submit the code and new password to ResetUserPassword, which
 * finishes the activity on result 1. Whether btn_confirm is still null is what tells the handler
 * which stage it is in.
 */
package com.pelnevo.bookcollege;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.KeyBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码: 输入手机号或邮箱获取动态码, 再用动态码设置新密码
 */
public class FindPassWordActivity extends Activity{
	/**
	 * The activity itself, used for toasts, hiding the keyboard and the HTTP manager.
	 */
	private Context context=FindPassWordActivity.this;
	private EditText edit_text_password;
	private Button btn_find_password;
	private TextView tv_verify_mail;
	private EditText edit_verify_code,edit_new_password,edit_confirm_password;
	private Button btn_get_dynamicCode;
	private Button btn_confirm;
	private MyCount mc;
	private String username;
	/**
	 * Set together with username only in GetDynamicCode's success handler, and null before that;
	 * the resend and reset requests reuse both values.
	 */
	private String type;//1代表手机;2代表邮箱
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login_find_password);
		// Must come after setContentView, because findViewById searches the current layout;
		// showResetUI calls it again for the same reason.
		initBack();
		edit_text_password=(EditText) findViewById(R.id.edit_text_password);
		btn_find_password=(Button) findViewById(R.id.btn_find_password);
		//获取动态码
		btn_find_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KeyBoard.hide(context, edit_text_password);
				// An empty entry is checked first so it gets its own message; phone is tried
				// before email, and input matching neither gets the format warning.
				String name=edit_text_password.getText().toString().trim();
				if(name.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入手机号或邮箱", Toast.LENGTH_SHORT).show();
				}else if(isMobileNO(name)){
					GetDynamicCode(name,"1");
				}else if(isEmail(name)){
					GetDynamicCode(name,"2");
				}else{
					NewToast.makeText(context, R.drawable.warning, "手机号或邮箱格式不正确", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void initBack(){
		((ImageView) findViewById(R.id.top_left)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FindPassWordActivity.this.finish();
			}
		});
	}
	/*验证码已发送: 输入验证码和新密码*/
	private void showResetUI(){
		// Replacing the content view drops the first layout, so edit_text_password and
		// btn_find_password now point at views that are no longer shown.
		this.setContentView(R.layout.activity_login_find_password_email_phone);
		initBack();
		tv_verify_mail=(TextView) findViewById(R.id.tv_verify_mail);
		edit_verify_code=(EditText) findViewById(R.id.edit_verify_code);
		btn_get_dynamicCode=(Button) findViewById(R.id.btn_get_dynamiccode);
		edit_new_password=(EditText) findViewById(R.id.edit_new_password);
		edit_confirm_password=(EditText) findViewById(R.id.edit_confirm_password);
		btn_confirm=(Button) findViewById(R.id.btn_confirm);
		tv_verify_mail.setText(getString(R.string.verify_send_email, username));
		btn_get_dynamicCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Acts only when the label shows one of the two idle texts. While MyCount runs the
				// label reads like "7秒", so repeated taps send nothing.
				if(btn_get_dynamicCode.getText().equals("重新获取验证码")||btn_get_dynamicCode.getText().equals("获取动态码")){
					// The countdown starts before the request is sent, whether or not the request
					// succeeds. The resend success handler sees btn_confirm set, so it neither
					// rebuilds the UI nor starts a second timer.
					mc=new MyCount(10000, 1000);
					mc.start();
					GetDynamicCode(username,type);
				}
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				KeyBoard.hide(context, edit_verify_code);
				KeyBoard.hide(context, edit_new_password);
				KeyBoard.hide(context, edit_confirm_password);
				// All three values are trimmed, so spaces at either end of a password are dropped.
				// An empty field or a mismatch shows a warning and sends nothing.
				String code=edit_verify_code.getText().toString().trim();
				String password=edit_new_password.getText().toString().trim();
				String confirm_password=edit_confirm_password.getText().toString().trim();
				if(code.equals("")||password.equals("")||confirm_password.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入完整的信息!", Toast.LENGTH_SHORT).show();
				}else if(!password.equals(confirm_password)){
					NewToast.makeText(context, R.drawable.warning, "两次密码不一致!", Toast.LENGTH_SHORT).show();
				}else{
					ResetUserPassword(code,password);
				}
			}
		});
	}
	/**
	 * Accepts 11 digits starting with 13, 15 or 18. For example, "13812345678" matches,
	 * "15412345678" fails because 4 is excluded after 15, and "17012345678" fails on the prefix.
	 */
	private boolean isMobileNO(String mobiles) {
		return Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,1-9]))\\d{8}$").matcher(mobiles).matches();
	}
	private boolean isEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\."
				+ "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))"
				+ "([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		return Pattern.compile(regex).matcher(email).matches();
	}
	/*重置密码*/
	private void ResetUserPassword(String code,String pwd){
		// Parses the reply's "info" as JSON; result 1 closes the screen, and any other result
		// shows the server's msg. JSON errors are only printed, and a failed request leaves the
		// screen unchanged.
		MyHandler handler=new MyHandler() {
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, "密码重置成功", Toast.LENGTH_SHORT).show();
						FindPassWordActivity.this.finish();
					}else{
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {

			}
		};
		// username and type come from the first stage, and the code and new password come from the
		// reset form.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("pwd", pwd));
		new AsyncHttpClientMgr(context, ServerAction.ResetUserPassword, params, handler, true);
	}
	
	/*获取动态验证码*/
	private void GetDynamicCode(final String name,final String nameType){
		MyHandler handler=new MyHandler() {
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, nameType.equals("1")?"验证码已发送至您的手机，请注意查收":"验证码已发送至您的邮箱，请注意查收", Toast.LENGTH_SHORT).show();
						// btn_confirm is null only before showResetUI has run, so only the first
						// successful request switches the layout and starts the timer.
						if(btn_confirm==null){
							username=name;
							type=nameType;
							showResetUI();
							mc=new MyCount(10000, 1000);
							mc.start();
						}
					}else{
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {
				NewToast.makeText(context, R.drawable.warning, "请求超时,请重试", Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", name));
		params.add(new BasicNameValuePair("type", nameType));//1代表手机;2代表邮箱
		params.add(new BasicNameValuePair("dynamicType","1"));//1代表找回密码获取动态码
		new AsyncHttpClientMgr(context, ServerAction.GetDynamicCode, params, handler, true);
	}
	
	/**
	 * Counts down on btn_get_dynamicCode, which exists only in the reset layout, so it may start
	 * only after showResetUI. Integer division rounds down: 8999 ms shows "8秒". onFinish restores
	 * a label that the resend gate accepts.
	 */
	class MyCount extends CountDownTimer
	{
		public MyCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
	
		@Override
		public void onFinish()
		{
			btn_get_dynamicCode.setText("重新获取验证码");
		}
	
		@Override
		public void onTick(long millisUntilFinished)
		{
			btn_get_dynamicCode.setText((millisUntilFinished / 1000) + "秒");
		}
	}
}
