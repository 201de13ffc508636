/*
 * Registers an account by mobile number. The number has to be 11 digits with an accepted prefix
 * before a one-time code is requested by SMS. The get-code button starts a ten-second countdown
 * written onto its own label, and that label text decides whether further taps send anything. The
 * register button checks the agreement box, blank fields and matching passwords, then posts the
 * number, code and password. It closes the screen when the JSON reply reports result 1. Other
 * controls go back, switch to email registration or open the agreement page.
 */
package com.pelnevo.bookcollege;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterByPhoneActivity extends Activity{
	private Context context=RegisterByPhoneActivity.this;
	private ImageView top_left;
	private EditText edit_phone,edit_dynamic_code;
	private Button btn_get_dynamicCode;
	private EditText edit_phone_password,edit_phone_confirm_password;
	private CheckBox chk_agree;
	private TextView tv_agreement;
	private Button btn_register;
	private ImageButton imgBtn_register_email;
	/**
	 * Replaced by a fresh countdown on every accepted get-code tap; its ticks and finish rewrite
	 * btn_get_dynamicCode.
	 */
	private MyCount mc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register_phone);
		initUI();
		initListener();
	}
	private void initUI(){
		top_left=(ImageView) findViewById(R.id.top_left);
		edit_phone=(EditText) findViewById(R.id.edit_phone);
		edit_dynamic_code=(EditText) findViewById(R.id.edit_dynamic_code);
		btn_get_dynamicCode=(Button) findViewById(R.id.btn_get_dynamiccode);
		edit_phone_password=(EditText) findViewById(R.id.edit_phone_password);
		edit_phone_confirm_password=(EditText) findViewById(R.id.edit_phone_confirm_password);
		chk_agree=(CheckBox) findViewById(R.id.chk_agreement);
		tv_agreement=(TextView) findViewById(R.id.tv_register_agreement);
		btn_register=(Button) findViewById(R.id.btn_register);
		imgBtn_register_email=(ImageButton) findViewById(R.id.imgBtn_register_email);
		// Html.fromHtml renders any markup in the agreement resource, so tags are not shown
		// literally.
		tv_agreement.setText(Html.fromHtml(context.getResources().getString(R.string.agreement)));
		mc=new MyCount(10000, 1000);
	}
	private void initListener(){
		tv_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RegisterByPhoneActivity.this.finish();
			}
		});
		//获取动态码
		btn_get_dynamicCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username=edit_phone.getText().toString().trim();
				if(username.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入手机号", Toast.LENGTH_SHORT).show();
					return ;
				}else if(!isMobileNO(username)){
					NewToast.makeText(context, R.drawable.warning, "手机号格式不正确", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// Only the idle labels let a request through. While counting, the label is "N秒",
				// so repeated taps do nothing until onFinish sets "重新获取验证码". The very first tap
				// needs the layout's starting label to equal "获取动态码" (or the other string)
				// exactly.
				if(btn_get_dynamicCode.getText().equals("重新获取验证码")||btn_get_dynamicCode.getText().equals("获取动态码")){
					// The timer is started before the SMS request goes out, and it is not stopped
					// if the request fails.
					mc=new MyCount(10000, 1000);
					mc.start();
					GetDynamicCode(username);
				}
			}
		});
		//注册
		btn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				KeyBoard.hide(context, edit_phone);
				KeyBoard.hide(context, edit_dynamic_code);
				KeyBoard.hide(context, edit_phone_password);
				KeyBoard.hide(context, edit_phone_confirm_password);
				String phone=edit_phone.getText().toString().trim();
				String code=edit_dynamic_code.getText().toString().trim();
				// Both password fields are trimmed, so surrounding whitespace never reaches the
				// server.
				String password=edit_phone_password.getText().toString().trim();
				String confirm_password=edit_phone_confirm_password.getText().toString().trim();
				// Validation stops at the first problem, in this order: unchecked agreement, any
				// empty field, then mismatched passwords. Only when all three pass is Register
				// called.
				if(!chk_agree.isChecked()){
					NewToast.makeText(context, R.drawable.warning, "必须同意协议后方可注册!", Toast.LENGTH_SHORT).show();
				}else{
					if(phone.equals("")||code.equals("")||password.equals("")||confirm_password.equals("")){
						NewToast.makeText(context, R.drawable.warning, "请输入完整的信息!", Toast.LENGTH_SHORT).show();
					}else if(!password.equals(confirm_password)){
						NewToast.makeText(context, R.drawable.warning, "两次密码不一致!", Toast.LENGTH_SHORT).show();
					}else{
						Register(phone,code,password);
					}
				}
				
			}
		});
		//改为邮箱注册
		imgBtn_register_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opening the email screen and finishing this one keeps only one registration
				// screen on the back stack.
				context.startActivity(new Intent(context, RegisterByEmailActivity.class));
				RegisterByPhoneActivity.this.finish();
			}
		});
		//点击跳转到协议页面
		tv_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(context, RegisterAboutActivity.class);
				context.startActivity(intent);
			}
		});
	}
	/**
	 * 手机号码判断
	 */
	private boolean isMobileNO(String mobiles) {
		// The pattern needs exactly 11 digits. Allowed prefixes are 13 plus any digit, 15 plus any
		// digit except 4, or 18 plus any digit. For example "15812345678" matches, while
		// "15412345678" and "17012345678" do not.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,1-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	/*注册*/
	private void Register(String username,String code,String pwd){
		MyHandler handler=new MyHandler() {
			@Override
			public void success(Message msg) {
				// The server reply is taken as a string from the "info" entry of the message
				// bundle.
				String info=msg.getData().getString("info");
				try {
					// A malformed info string or a missing result or msg field throws
					// JSONException, which is logged and shown as a toast.
					JSONObject object=new JSONObject(info);
					// Only result 1 counts as registered and closes the activity. Any other result
					// leaves the form filled and shows the server's msg.
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, "注册成功", Toast.LENGTH_SHORT).show();
						RegisterByPhoneActivity.this.finish();
					}else{
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NewToast.makeText(context, R.drawable.warning, "服务器交互异常", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(Message msg) {

			}
		};
		// The code goes out exactly as the user typed it; no local check ties it to the earlier
		// request.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("type", "1"));//1代表手机;2代表邮箱
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("pwd", pwd));
		// The call is fired from the AsyncHttpClientMgr constructor, and no reference is kept, so
		// it cannot be cancelled from here.
		new AsyncHttpClientMgr(context, ServerAction.Register, params, handler, true);
	}
	
	/*获取动态验证码*/
	private void GetDynamicCode(String username){
		MyHandler handler=new MyHandler() {
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					// Result 1 means the SMS code was sent; otherwise the server's msg is shown. A
					// reply that is not valid JSON, or that lacks these fields, ends in the catch.
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, "验证码已发送至您的手机，请注意查收", Toast.LENGTH_SHORT).show();
					}else{
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NewToast.makeText(context, R.drawable.warning, "服务器交互异常", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(Message msg) {
				// On failure only a timeout toast appears; the countdown keeps running, so a retry
				// has to wait until it ends.
				NewToast.makeText(context, R.drawable.warning, "请求超时,请重试", Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("type", "1"));//1代表手机;2代表邮箱
		params.add(new BasicNameValuePair("dynamicType","0"));//0代表注册获取动态码
		new AsyncHttpClientMgr(context, ServerAction.GetDynamicCode, params, handler, true);
	}
	
	/**
	 * A ten-second timer with one-second ticks. It shares btn_get_dynamicCode with the click
	 * handler, which treats the label text as the idle or counting state.
	 */
	class MyCount extends CountDownTimer
	{
		/**
		 * 
		 * @param millisInFuture
		 *            The number of millis in the future from the call to start()
		 *            until the countdown is done and onFinish() is called
		 * @param countDownInterval
		 *            The interval along the way to receive onTick(long)
		 *            callbacks
		 */
		public MyCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
	
		/**
		 * Callback fired when the time is up
		 */
		@Override
		public void onFinish()
		{
			// This exact string is one of the two labels the get-code handler accepts, so setting
			// it re-enables requests.
			btn_get_dynamicCode.setText("重新获取验证码");
		}
	
		/**
		 * Callback fired on regular interval
		 * 
		 * @param millisUntilFinished
		 *            The amount of time until finished
		 */
		@Override
		public void onTick(long millisUntilFinished)
		{
			// The remaining milliseconds are divided by 1000 with truncation, so 9,400 ms left
			// shows as "9秒".
			btn_get_dynamicCode.setText((millisUntilFinished / 1000) + "秒");
		}
	}
}
