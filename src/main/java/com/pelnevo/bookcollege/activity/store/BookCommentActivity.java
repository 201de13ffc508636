/*
 * Lets a user write a comment on one book and sends it, with the uid and bookId from the launching
 * intent, to the server's add-comment action. The send button rejects blank text, otherwise posts
 * the comment; a server result of 1 returns result code 1 to the caller and closes the screen, any
 * other result returns 2 and closes it.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.util.KeyBoard;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书留言页面
 */
public class BookCommentActivity extends Activity{
	
	private EditText book_comment_edit;
	private Context context = this;
	private ImageView top_left;
	private Button top_right;
	private TextView top_center;
	private String uid;
	private int bookId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_comment);
		
		initUI();
		initListener();
		
	}
	
	private void initUI(){
		book_comment_edit = (EditText)this.findViewById(R.id.book_comment_edit);
		top_left = (ImageView)this.findViewById(R.id.top_left);
		top_right = (Button)this.findViewById(R.id.top_right);
		top_center = (TextView)this.findViewById(R.id.top_center);
		top_center.setText(getString(R.string.comment));
		top_right.setText(getString(R.string.send));
		// Both values come from the intent's extras; Bundle.getInt gives 0 when bookId is absent.
		uid = this.getIntent().getExtras().getString("uid");
		bookId = this.getIntent().getExtras().getInt("bookId");
	}
	
	private void initListener(){
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				KeyBoard.hide(context, book_comment_edit);
				
				// Text of only spaces counts as empty and shows a warning, nothing is sent.
				if(book_comment_edit.getText().toString().trim().equals(""))
					NewToast.makeText(context, R.drawable.warning, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
				else{
					// The untrimmed text is sent, so leading and trailing spaces reach the server.
					AddBookComment(book_comment_edit.getText().toString());
				}
			}
		});
	}
	
	private void AddBookComment(String comment){
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if(result == 1){
						BookCommentActivity.this.setResult(1);
						BookCommentActivity.this.finish();
					}
					else{
						BookCommentActivity.this.setResult(2);
						BookCommentActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Does nothing, so after a failed request the screen stays open with the typed text
			// kept for another try.
			@Override
			public void failed(Message msg) {
				
			}
		};
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid+""));
		// bookId is sent as decimal text.
		params.add(new BasicNameValuePair("bookId", bookId+""));
		params.add(new BasicNameValuePair("comment", comment));
		
		new AsyncHttpClientMgr(context, ServerAction.AddBookComment,
				params, myhandler, true, true);
	}
}
