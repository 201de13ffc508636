/*
 * Collects an email address, a one-time code and a password entered twice, then registers the
 * account with two server calls. The get-code button checks the address, starts a ten-second
 * countdown shown on that same button and asks the server to mail a code. The button's label is
 * the only guard against repeat requests while the countdown runs. The register button checks the
 * agreement box, empty fields and matching passwords, in that order, before sending. The screen
 * closes when the JSON reply has result 1. Other controls go back, switch to phone registration or
 * open the agreement page.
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

public class RegisterByEmailActivity extends Activity{
	private Context context=RegisterByEmailActivity.this;
	private ImageView top_left;
	private EditText edit_email,edit_dynamic_code;
	private Button btn_get_dynamicCode;
	private EditText edit_email_password,edit_email_confirm_password;
	private CheckBox chk_agree;
	private TextView tv_agreement;
	private Button btn_register;
	private ImageButton imgBtn_register_phone;
	/**
	 * The countdown that relabels btn_get_dynamicCode; each accepted get-code tap replaces it with
	 * a new instance.
	 */
	private MyCount mc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register_email);
		initUI();
		initListener();
	}
	private void initUI(){
		top_left=(ImageView) findViewById(R.id.top_left);
		edit_email=(EditText) findViewById(R.id.edit_email);
		edit_dynamic_code=(EditText) findViewById(R.id.edit_dynamic_code);
		btn_get_dynamicCode=(Button) findViewById(R.id.btn_get_dynamiccode);
		edit_email_password=(EditText) findViewById(R.id.edit_email_password);
		edit_email_confirm_password=(EditText) findViewById(R.id.edit_email_confirm_password);
		chk_agree=(CheckBox) findViewById(R.id.chk_agreement);
		tv_agreement=(TextView) findViewById(R.id.tv_register_agreement);
		btn_register=(Button) findViewById(R.id.btn_register);
		imgBtn_register_phone=(ImageButton) findViewById(R.id.imgBtn_register_phone);
		// The agreement string resource is parsed with Html.fromHtml, so any HTML markup in it is
		// rendered instead of shown as tags.
		tv_agreement.setText(Html.fromHtml(context.getResources().getString(R.string.agreement)));
		mc=new MyCount(10000, 1000);
	}
	private void initListener(){
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RegisterByEmailActivity.this.finish();
			}
		});
		//获取动态码
		btn_get_dynamicCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username=edit_email.getText().toString().trim();
				if(username.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
					return ;
				}else if(!isEmail(username)){
					NewToast.makeText(context, R.drawable.warning, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// A request is sent only while the label reads one of the two idle texts. During
				// the countdown onTick sets it to something like "7秒", so taps are ignored until
				// onFinish restores "重新获取验证码". The first tap therefore works only if the layout's
				// initial label equals one of these strings exactly.
				if(btn_get_dynamicCode.getText().equals("重新获取验证码")||btn_get_dynamicCode.getText().equals("获取动态码")){
					// The countdown starts before the request and is never cancelled when the
					// request fails, so the user always waits the full ten seconds before asking
					// again.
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
				KeyBoard.hide(context, edit_email);
				KeyBoard.hide(context, edit_dynamic_code);
				KeyBoard.hide(context, edit_email_password);
				KeyBoard.hide(context, edit_email_confirm_password);
				String mail=edit_email.getText().toString().trim();
				String code=edit_dynamic_code.getText().toString().trim();
				// Passwords are trimmed like the other fields, so leading and trailing spaces are
				// never part of the password that is sent.
				String password=edit_email_password.getText().toString().trim();
				String confirm_password=edit_email_confirm_password.getText().toString().trim();
				// The checks run in a fixed order: agreement box, then all four fields non-empty,
				// then both passwords equal. Only the first failing check shows a toast, and
				// nothing is sent.
				if(!chk_agree.isChecked()){
					NewToast.makeText(context, R.drawable.warning, "必须同意协议后方可注册!", Toast.LENGTH_SHORT).show();
				}else{
					if(mail.equals("")||code.equals("")||password.equals("")||confirm_password.equals("")){
						NewToast.makeText(context, R.drawable.warning, "请输入完整的信息!", Toast.LENGTH_SHORT).show();
					}else if(!password.equals(confirm_password)){
						NewToast.makeText(context, R.drawable.warning, "两次密码不一致!", Toast.LENGTH_SHORT).show();
					}else{
						Register(mail,code,password);
					}
				}
				
			}
		});
		//改为手机号码注册
		imgBtn_register_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The phone screen is started and this one is finished, so the two registration
				// screens replace each other instead of stacking up.
				context.startActivity(new Intent(context, RegisterByPhoneActivity.class));
				RegisterByEmailActivity.this.finish();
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
	private boolean isEmail(String str) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\."
				+ "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))"
				+ "([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}
	/*注册*/
	private void Register(String username,String code,String pwd){
		MyHandler handler=new MyHandler() {
			@Override
			public void success(Message msg) {
				// The reply body is read as a string from the "info" key of the message's data
				// bundle.
				String info=msg.getData().getString("info");
				try {
					// A malformed info string or a missing result or msg field throws
					// JSONException, which is logged and shown as a toast.
					JSONObject object=new JSONObject(info);
					// A result of 1 shows the success toast and closes the screen. Any other value
					// shows the server's own msg text and keeps the form open.
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, "注册成功", Toast.LENGTH_SHORT).show();
						RegisterByEmailActivity.this.finish();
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
		// The typed code is sent exactly as entered; nothing here compares it with the code that
		// was requested.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("type", "2"));// 1代表手机;2代表邮箱
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("pwd", pwd));
		// The request starts from the constructor alone. The instance is not kept, so there is no
		// handle to cancel it.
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
					// The reply has the same shape as for registration: result 1 confirms the code
					// was mailed, and otherwise the server's msg is shown. JSON that cannot be
					// parsed falls through to the catch.
					if(object.getInt("result")==1){
						NewToast.makeText(context, R.drawable.ok, "验证码已发送至您的邮箱，请注意查收", Toast.LENGTH_SHORT).show();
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
				// A failed request shows a timeout toast but leaves the countdown running on the
				// button.
				NewToast.makeText(context, R.drawable.warning, "请求超时,请重试", Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		// Type "2" marks the username as an email address, the same value Register sends.
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("dynamicType","0"));//0代表注册获取动态码
		new AsyncHttpClientMgr(context, ServerAction.GetDynamicCode, params, handler, true);
	}
	
	/**
	 * Both call sites build it with 10000 ms in total and 1000 ms ticks. It writes only to
	 * btn_get_dynamicCode, and the click handler reads that label back as its state.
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
			// Restoring this exact text makes the get-code tap pass its label check again.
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
			// Integer division drops the remainder, so 9,400 ms left shows as "9秒".
			btn_get_dynamicCode.setText((millisUntilFinished / 1000) + "秒");
		}
	}
}
