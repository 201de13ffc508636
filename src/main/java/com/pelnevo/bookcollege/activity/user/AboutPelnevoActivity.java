/*
 * Shows a fixed about page: onCreate inflates the layout, initUI renders a built-in HTML text into
 * a text view and sets the title from a string resource, and initListener makes the top-left image
 * close the activity.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;

public class AboutPelnevoActivity extends Activity {
	private Context context = this;
	
	private TextView top_center;	
	private Button top_right;		
	private ImageView top_left;
	private TextView about_tv;
	
	/**
	 * Passed through Html.fromHtml in initUI, so the p and br tags become paragraph and line
	 * breaks on screen instead of showing as literal text.
	 */
	private String about_detailString = "<p>读来读往是国内最受欢迎的热点内容个性化定制阅读平台，"
			+ "将国内外最热门图书、最受欢迎杂志、最权威微信等众多内容，"
			+ "用最炫、最酷的富媒体表现方式，按照用户意愿呈现，"
			+ "实现个性化定制和富媒体高交互，并拥有强大的活动分享功能。</p>"
			+ "<br/>"
			+ "<p>读来读往官方Q群：100000000</p>"
			+ "<br/>"
			+ "<p>联系方式</p>"
			+ "<br/>"
			+ "<p>400-000-0000</p>"
			+ "<br/>"
			+ "<p>service@mail.example</p>"
			+ "<br/>"
			+ "<p>市场&内容合作</p>"
			+ "<br/>"
			+ "<p>021-00000000-0000</p>"
			+ "<br/>"
			+ "<p>partner@mail.example</p>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI, because findViewById only finds views of the
		// inflated content.
		setContentView(R.layout.activity_about_pelnevo);		  
		initUI();
		initListener();
	}

	/**
	 * 初始化页面
	 */
	private void initUI() {
		top_center = (TextView) findViewById(R.id.top_center);
		top_right = (Button) findViewById(R.id.top_right);
		top_left = (ImageView) findViewById(R.id.top_left);
		about_tv = (TextView) findViewById(R.id.about_tv);
		
		/**
		 * 文字支持HTML代码支持
		 */	
		about_tv.setText(Html.fromHtml(about_detailString));	
		
		// The shared title bar's right button is hidden; only the left image gets a listener.
		top_right.setVisibility(View.GONE);
		top_center.setText(context.getResources().getString(R.string.about_app));	
	}
	
	/**
	 * 设置页面控件监听
	 */
	private void initListener() {		
		top_left.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
