/*
 * Sends a form-encoded POST on a background thread and reports to the caller's MyHandler with
 * MSG_SUCCESS or MSG_FAILED, carrying the body or an error text under the "info" key. Every
 * constructor stores its arguments and calls init, which builds a private MyHandler for dialog
 * work and then calls Excute. The worker thread sends a success to both handlers but a failure
 * only to the private one. That private handler forwards the failure to the caller and may build a
 * retry dialog. Retries reuse the same url and params fields.
 */
package com.pelnevo.bookcollege.communication;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class AsyncHttpClientMgr {
	private MyHandler handler;
	private boolean showdialog = true; // 是否显示dialog
	private LoadingProgressDialog progressDialog;
	/**
	 * Private handler created in init on the constructing thread's Looper, so construction must
	 * happen on a thread with a Looper; its callbacks run there, which is where the dialogs are
	 * touched.
	 */
	private MyHandler mHandler;
	private Context context;
	private String url; // 服务器地址
	private List<NameValuePair> params; // 调用服务器参数
	private String serviceBackString;// 服务器返回的数据
	private DialogAlert_two_btn dialog;

	public AsyncHttpClientMgr(Activity context, String url,
			List<NameValuePair> params, MyHandler handler, boolean showdialog) {
		this.context = context;
		this.url = url;
		this.params = params;
		this.handler = handler;
		this.showdialog = showdialog;
		init(context, url, params, handler, showdialog, false);

	}

	public AsyncHttpClientMgr(Context context, String url,
			List<NameValuePair> params, MyHandler handler, boolean showdialog) {
		this.context = context;
		this.url = url;
		this.params = params;
		this.handler = handler;
		this.showdialog = showdialog;
		init(context, url, params, handler, showdialog, false);

	}

	public AsyncHttpClientMgr(Context context, String url,
			List<NameValuePair> params, MyHandler handler, boolean showdialog,
			boolean showdialog_error_notnet) {
		this.context = context;
		this.url = url;
		// 加入一个随机数
		Random random = new Random(System.currentTimeMillis());
		// Only this constructor appends the extra parameter, and it appends it to the caller's own
		// list; a null list gets none, and a retry resends the same value.
		if (params != null) {
			params.add(new BasicNameValuePair("myradom",
					String.valueOf(random.nextInt())));
		}
		this.params = params;
		this.handler = handler;
		this.showdialog = showdialog;
		init(context, url, params, handler, showdialog, showdialog_error_notnet);

	}

	/**
	 * Replaces mHandler and starts a request; the worker thread reports to whatever mHandler holds
	 * when it finishes.
	 */
	public void init(final Context context, final String url,
			List<NameValuePair> params, final MyHandler handler,
			final boolean showdialog, final boolean show_error_notnet) {
		mHandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				if (showdialog) {
					stopProgressDialog();
				}
			}

			@Override
			public void failed(Message msg) {
				// The first branch applies when a progress dialog may be open and also dismisses
				// it; the second applies when only error dialogs were requested. Both forward a
				// copy of the info text and build a dialog whose first button dismisses and calls
				// Excute again.
				if (showdialog && canShowDialog()) {
					stopProgressDialog();
					Message ms = new Message();
					ms.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info",
							msg.getData().getString("info"));
					ms.setData(bundle);
					handler.sendMessage(ms);
					dialog = new DialogAlert_two_btn(context, "提示",
							msg.getData().getString("info"), "重试", "取消",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Excute();

								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();

								}
							});
				} else if (show_error_notnet && canShowDialog()) {

					Message ms = new Message();
					ms.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info",
							msg.getData().getString("info"));
					ms.setData(bundle);
					handler.sendMessage(ms);
					dialog = new DialogAlert_two_btn(context, "提示",
							msg.getData().getString("info"), "重试", "取消",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Excute();

								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();

								}
							});

				} else {
					// 不显示对话框时也把失败交给调用者
					Message ms = new Message();
					ms.what = MyHandler.MSG_FAILED;
					ms.setData(msg.getData());
					handler.sendMessage(ms);
				}
			}
		};
		Excute();
	}

	public void Excute() {
		if (showdialog && canShowDialog()) {
			startProgressDialog();
		}
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					String strResult = "";
					HttpPost httpRequest = new HttpPost(url);
					Log.e("url:", String.valueOf(url));
					if (params == null) {
						httpRequest.setEntity(new UrlEncodedFormEntity(
								new ArrayList<NameValuePair>(), HTTP.UTF_8));
					} else {
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
					}
					// Timeouts are read from ServerAction on every run: 15000 ms to connect, 8000
					// ms per read.
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							ServerAction.CONNECTION_TIMEOUT);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							ServerAction.READ_TIMEOUT);
					HttpResponse httpResponse = httpClient
							.execute(httpRequest);
					Log.e("status", String.valueOf(httpResponse
							.getStatusLine().getStatusCode()));
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						InputStream is = entity.getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is, "UTF-8"));
						String data = null;
						// readLine drops line breaks, so a body of "a\nb" arrives as "ab".
						while ((data = br.readLine()) != null) {
							strResult += data;
						}
						br.close();
						is.close();
						// The empty signal is posted before the data message, so on a shared
						// Looper the progress dialog closes before the caller's success runs.
						mHandler.sendEmptyMessage(MyHandler.MSG_SUCCESS);
						Log.e("strResult:", strResult);
						Message msg = new Message();
						msg.what = MyHandler.MSG_SUCCESS;
						Bundle data1 = new Bundle();
						data1.putString("info", strResult);
						msg.setData(data1);
						handler.sendMessage(msg);
					} else {
						Log.e("error code:", String.valueOf(httpResponse.getStatusLine()
								.getStatusCode()));

						Message msg = new Message();
						msg.what = MyHandler.MSG_FAILED;
						Bundle bundle = new Bundle();
						// Any non-200 status is a failure with the code appended, e.g. 500 gives
						// the prefix followed by 500.
						bundle.putString("info", "服务器状态码异常:"
								+ httpResponse.getStatusLine().getStatusCode());
						msg.setData(bundle);
						mHandler.sendMessage(msg);

					}
				} catch (IOException e) {
					// Connection and read timeouts surface as IOExceptions, as do other I/O
					// errors, and all share this text.
					Message msg = new Message();
					msg.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info", "网络连接超时");
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any other exception, such as a runtime error while building the request,
					// gets a generic message.
					Message msg = new Message();
					msg.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info", "服务器交互异常");
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				} finally {
					// Each run owns its client, so its connections are released here on every
					// outcome.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();

	}

	// 对话框只能显示在未结束的Activity上
	private boolean canShowDialog() {
		// An Application or Service context yields false, which suppresses both dialog branches;
		// failures are then still forwarded by the final else branch.
		return context instanceof Activity && !((Activity) context).isFinishing();
	}

	/**
	 * Creates the dialog once and reuses it across retries; if show throws, the reference is
	 * dropped so the next call builds a fresh one. The Activity cast sits inside the try.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = LoadingProgressDialog.createDialog(context);
			progressDialog.setMessage("请稍候...");
			progressDialog.setCancelable(false);
		}
		try {
			if (!((Activity) context).isFinishing()) {
				progressDialog.show();
			}
		} catch (Exception e) {
			progressDialog = null;
		}
	}

	/**
	 * Reached from the success path without a canShowDialog check; a non-Activity context makes
	 * the cast throw, and the catch then drops the reference. While the Activity is finishing, the
	 * dialog is left untouched.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			try {
				if (!((Activity) context).isFinishing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				progressDialog = null;
			}

		}
	}

}
