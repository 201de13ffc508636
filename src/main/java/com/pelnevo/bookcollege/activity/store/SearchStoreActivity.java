/*
 * Lets the user search stores by name: the search button checks the trimmed text, then
 * getStoreData clears the shared stores list, shows the loading view and sends the name to the
 * shop-list server action together with a handler. When the result is 1, the handler fills stores
 * from dataList and binds a new adapter, or shows the empty layout when nothing came back; other
 * outcomes go to failed. Tapping a row reads stores at the same position and opens that store's
 * detail screen.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.adapter.SearchStoreAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.Store;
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

public class SearchStoreActivity extends Activity {
	private Context context = this;
	private ListView storesearch_list;//结果列表
	private SearchStoreAdapter adapter;
	/**
	 * Shared between the response handler, which fills it, and the item-click listener, which
	 * indexes it by row position.
	 */
	private List<Store> stores = new ArrayList<Store>();
	private LoadingView myLoadingView;
	private Button search_btn;
	private EditText search_edit;
	private ImageView search_clear;// 清空文本框
	private LinearLayout load_layout;// 无结果或加载失败时显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
		initListener();
	}

	private void initView() {
		storesearch_list = (ListView) findViewById(R.id.lv_search);
		myLoadingView = (LoadingView) findViewById(R.id.loading_image_view);
		myLoadingView.setVisibility(View.GONE);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_edit.setHint("店铺名");
		search_clear = (ImageView) findViewById(R.id.iv_clear);
		load_layout = (LinearLayout) findViewById(R.id.load_layout);
	}

	private void initListener() {
		storesearch_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The integer store id is passed as a string extra, e.g. 42 becomes "42", so the
				// detail screen must read it as a string.
				intent.putExtra("StoreId", stores.get(position).getStoreId()
						+ "");
				intent.setClass(context, StoreDetailActivity.class);
				startActivity(intent);
				// Finishing removes the search screen, so going back from the details does not
				// return to these results.
				finish();
			}
		});
		// 清空文本框数据
		search_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search_edit.setText("");
			}
		});
		
		search_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeyBoard.hide(context,search_edit);
				// Trimming makes input of only spaces count as empty, which shows the warning
				// toast and sends no request.
				String name = search_edit.getText().toString().trim();
				if (name.equals("")) {
					NewToast.makeText(context, R.drawable.warning,
							"请输入要搜索的店铺名", Toast.LENGTH_SHORT).show();
				} else {
					getStoreData(name);
				}
			}
		});
	}

	private void getStoreData(String name) {
		// Clearing first keeps stores from an earlier search from mixing with the new results.
		stores.clear();
		// Only the loading view is visible while the request is pending.
		load_layout.setVisibility(View.GONE);
		storesearch_list.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				// The list is shown before parsing; the empty-result and failure paths below hide
				// it again.
				storesearch_list.setVisibility(View.VISIBLE);
				load_layout.setVisibility(View.GONE);
				myLoadingView.stopAnim();
				myLoadingView.setVisibility(View.GONE);
				String info = msg.getData().getString("info");
				try {
					JSONObject jsob = new JSONObject(info);
					// Only a result of 1 fills the list; any other value is handled as a failed
					// request.
					if (jsob.getInt("result") == 1) {
						JSONArray Array = jsob.getJSONArray("dataList");
						if (Array.length() != 0) {
							for (int i = 0; i < Array.length(); i++) {
								JSONObject ob = Array.getJSONObject(i);
								Store store = new Store();
								// ShopId is read with getInt, so a missing or non-numeric id
								// throws JSONException and the response is handled as a failure.
								store.setStoreId(ob.getInt("ShopId"));
								store.setStoreFront(JsonUtil.getString(ob
										.getString("Logo")));
								store.setStoreName(JsonUtil.getString(ob
										.getString("ShopName")));
								store.setStoreDescription(JsonUtil.getString(ob
										.getString("ShopDesc")));
								stores.add(store);
							}
							// A new adapter is created for each non-empty result instead of
							// notifying an existing one.
							adapter = new SearchStoreAdapter(context, stores);
							storesearch_list.setAdapter(adapter);
						} else {
							// An empty dataList is not a failure: it shows the no-result layout
							// without the failure toast.
							storesearch_list.setVisibility(View.GONE);
							load_layout.setVisibility(View.VISIBLE);
							myLoadingView.stopAnim();
							myLoadingView.setVisibility(View.GONE);
						}
						// Returning here keeps a handled result of 1 from falling through to
						// failed below.
						return;
					}

				} catch (JSONException e) {
					// A malformed response is logged and then handled as a failed request.
					e.printStackTrace();
				}
				// Reached when result is not 1 or when parsing threw.
				failed(msg);
			}

			@Override
			public void failed(Message msg) {
				load_layout.setVisibility(View.VISIBLE);
				storesearch_list.setVisibility(View.GONE);
				myLoadingView.setVisibility(View.GONE);
				myLoadingView.stopAnim();
				NewToast.makeText(context, R.drawable.warning, "获取数据失败,点击重试",
						Toast.LENGTH_SHORT).show();
			}

		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		// The client object is not kept; the screen changes only through myhandler's success or
		// failed callbacks.
		new AsyncHttpClientMgrNonModel(ServerAction.GetShopList, params,
				myhandler);
	}
}
