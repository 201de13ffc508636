/*
 * Shows an HTML page bundled in the app's assets in a WebView, under a title read from a string
 * resource. The two top-bar right buttons are hidden, and only the left back control does
 * anything. onCreate sets the URL and title before initView reads them. The page is reloaded on
 * every onResume, and finish tears the WebView down.
 */
package com.pelnevo.bookcollege;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RegisterAboutActivity extends Activity implements View.OnClickListener{
	private Context context=RegisterAboutActivity.this;
	private ImageView btn_back;
	private Button btn_menu;
	private ImageButton btn_right1;
	private TextView title;
	private WebView webView;
	private String title_nameString;
	private String url;
	private String tag="VideoWebActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_webview);
		url="file:///android_asset/comments.html";
		title_nameString=context.getResources().getString(R.string.agreement1);
		initView();
	}
	private void initView(){
		webView = (WebView) findViewById(R.id.register_view);
		title=(TextView)findViewById(R.id.top_center);
		btn_menu=(Button)findViewById(R.id.top_right);
		btn_right1=(ImageButton)findViewById(R.id.top_right1);
		btn_menu.setVisibility(View.INVISIBLE);
		btn_right1.setVisibility(View.INVISIBLE);
		title.setText(title_nameString);
		btn_back=(ImageView)findViewById(R.id.top_left);
		btn_back.setOnClickListener(this);
		btn_menu.setOnClickListener(this);
		webView.setClickable(false);
		webView.setAddStatesFromChildren(false);
		WebSettings ws = webView.getSettings();
		
		ws.setDefaultTextEncodingName("utf-8");
		ws.setPluginState(WebSettings.PluginState.ON);
		// JavaScript is switched on, so scripts in the bundled page run when it loads.
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setJavaScriptEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The WebView is resumed and then the page is loaded again each time the activity comes to
		// the front, so any scrolling or navigation inside the page resets.
		webView.onResume();
		webView.loadUrl(url);
	}

	@Override
	public void finish() {
		super.finish();
		// The WebView is destroyed here, inside finish(), not in onDestroy, so nothing may touch
		// webView after finish() has been called.
		webView.stopLoading();
		webView.destroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left:
			finish();
			break;

		default:
			break;
		}
		
	}


}
