/*
 * Searches one store's books by name through the same book list action the store's grid uses, with
 * the store ID, type and store name taken from the launching intent, and shows the matches in a
 * list. Each search empties books and shows the loader; the reply handler then fills a new
 * SearchBookAdapter, shows the empty layout when nothing matched, or falls through to failed.
 * Tapping a match opens the book's detail screen and closes the search screen.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.util.KeyBoard;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索图书/漫画页面 
 * */
public class SearchBookActivity extends Activity{
	private Context context = this;
	private EditText search_edit;
	private ImageView search_clear;
	private Button search_btn;
	private ListView booksearch_list;
	private SearchBookAdapter adapter;
	/**
	 * Sent as the search type; defaults to 0 when the intent has no search_type extra.
	 */
	private int search_type = 0;
	private List<BookModel> books = new ArrayList<BookModel>();
	
	private LoadingView myLoadingView ;
	private LinearLayout load_layout;
	private String shopId,StoreName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		search_type = this.getIntent().getIntExtra("search_type", 0);
		shopId = this.getIntent().getStringExtra("shopId");
		// Unlike the two lines above, this reads through getExtras(), which is null for an intent
		// without extras.
		StoreName = this.getIntent().getExtras().getString("StoreName");
		initView();
		initListener();
	}
	
	private void initView(){
		load_layout = (LinearLayout)this.findViewById(R.id.load_layout);
		booksearch_list = (ListView)this.findViewById(R.id.lv_search);
		myLoadingView = (LoadingView)this.findViewById(R.id.loading_image_view);
		search_btn = (Button)this.findViewById(R.id.search_btn);
		search_edit = (EditText)this.findViewById(R.id.search_edit);
		search_edit.setHint("书籍名");
		search_clear = (ImageView)this.findViewById(R.id.iv_clear);
	}
	private void initListener(){
		booksearch_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent();
				intent.putExtra("adShopId", shopId);
				// The position indexes books, the list the current adapter was built over.
				intent.putExtra("bookId", books.get(position).getID());
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, BookDetailActivity.class);
				startActivity(intent);
				// Finishing here means pressing back on the detail screen skips past the search
				// screen.
				SearchBookActivity.this.finish();
			}
		});
		
		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text is cleared; the shown results stay.
				search_edit.setText("");
			}
		});
		
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyBoard.hide(context, search_edit);
				// The trimmed name is both checked for emptiness and sent.
				String name = search_edit.getText().toString().trim();
				if(name.equals("")){
					NewToast.makeText(context, R.drawable.warning, "请输入要搜索的书籍名", Toast.LENGTH_SHORT).show();
				}
				else{
					getBookData(name);
				}
			}
		});
	}
	private void getBookData(final String name){
		// The list view is hidden as books, the list the old adapter still holds, is emptied for
		// the new search.
		books.clear();
		load_layout.setVisibility(View.GONE);
		booksearch_list.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				booksearch_list.setVisibility(View.VISIBLE);
				load_layout.setVisibility(View.GONE);
				myLoadingView.stopAnim();
				myLoadingView.setVisibility(View.GONE);
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if(result == 1){
						JSONArray list = object.getJSONArray("dataList");
						// An empty list is a successful search with no matches: it shows the empty
						// layout without the failure toast.
						if(list.length() !=0){
							for(int i=0;i<list.length();i++){
								JSONObject obj = list.getJSONObject(i);
								BookModel book = new BookModel();
								book.setID(obj.getInt("BookId"));
								book.setBookAuthor(JsonUtil.getString(obj.getString("Another")));
								book.setBookName(JsonUtil.getString(obj.getString("BookName")));
								book.setBookSummary(JsonUtil.getString(obj.getString("Memo")));
								book.setCover(JsonUtil.getString(obj.getString("FrontImage")));
								book.setPricOld(obj.getDouble("OldPrice"));
								// Unlike the store grid, Price is used as it comes, even when it
								// is 0.
								book.setPriceNew(obj.getDouble("Price"));
								books.add(book);
							}
							// A new adapter is made for each search that returns matches.
							adapter = new SearchBookAdapter(context, books);
							booksearch_list.setAdapter(adapter);
						}
						else{
							booksearch_list.setVisibility(View.GONE);
							load_layout.setVisibility(View.VISIBLE);
							myLoadingView.stopAnim();
							myLoadingView.setVisibility(View.GONE);
						}
						// Returning here keeps a handled reply, matches or none, from reaching
						// failed below.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A result other than 1 or a malformed answer counts as a failed search.
				failed(msg);
			}
			
			@Override
			public void failed(Message msg) {
				// Shows the empty layout and a toast asking for another tap on the search button;
				// books stays empty.
				load_layout.setVisibility(View.VISIBLE);
				booksearch_list.setVisibility(View.GONE);
				myLoadingView.setVisibility(View.GONE);
				myLoadingView.stopAnim();
				NewToast.makeText(context, R.drawable.warning, "获取数据失败,点击搜索按钮重试", Toast.LENGTH_SHORT).show();
			}
		};
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopId", shopId));
		// No page index or page size is sent, so only the server's default page of matches is
		// shown.
		params.add(new BasicNameValuePair("bookname", name));
		params.add(new BasicNameValuePair("type", search_type+""));
		new AsyncHttpClientMgrNonModel(ServerAction.GetBookList,
				params, myhandler);
	}
}
