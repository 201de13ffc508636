/*
 * Sends a form-encoded POST on a background thread as soon as it is constructed, and posts the
 * result to an optional plain Handler, with no dialogs. The constructor appends a random parameter
 * to the caller's list and calls Excute. The worker thread reports success with the body, or
 * failure with a message, under the "info" key. It uses MyHandler's codes, so a MyHandler can
 * dispatch them.
 */
package com.pelnevo.bookcollege.communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class AsyncHttpClientMgrNonModel {
	private String url; // 服务器地址
	private List<NameValuePair> params; // 调用服务器参数
	/**
	 * May be null; every outcome is then dropped, since each send checks it first.
	 */
	private Handler handler;

	public AsyncHttpClientMgrNonModel(String url,
			List<NameValuePair> params, Handler handler) {
		this.url = url;
		// 加入一个随机数
		Random random = new Random(System.currentTimeMillis());
		if (params != null) {
			params.add(new BasicNameValuePair("myradom",
					String.valueOf(random.nextInt())));
		}
		this.params = params;
		this.handler = handler;

		// The request starts inside the constructor, so the instance cannot be configured before
		// it runs.
		Excute();
	}


	/**
	 * Each call opens a new client on a new thread; calling it again resends the same params,
	 * including the same random value.
	 */
	public void Excute() {
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					String strResult = "";
					Log.e("AsyncHttpClientMgrNonModel.java url:", String.valueOf(url));
					HttpPost httpRequest = new HttpPost(url);

					if (params == null) {
						httpRequest.setEntity(new UrlEncodedFormEntity(
								new ArrayList<NameValuePair>(), HTTP.UTF_8));
					} else {
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
						// The form entity is built from a String and is repeatable, so reading it
						// here for logging does not consume the body sent below. The regex masks
						// every value: "user=ann&pwd=x" logs as "user=*&pwd=*".
						Log.e("AsyncHttpClientMgrNonModel.java url1 params:", convertString(httpRequest.getEntity()
								.getContent()).replaceAll("=[^&]*", "=*"));
					}
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							ServerAction.CONNECTION_TIMEOUT);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							ServerAction.READ_TIMEOUT);
					HttpResponse httpResponse = httpClient
							.execute(httpRequest);
					// Only status 200 counts as success; the body is read line by line and joined
					// with no separators.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						InputStream is = entity.getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is, "UTF-8"));
						String data = null;
						while ((data = br.readLine()) != null) {
							strResult += data;
						}
						br.close();
						is.close();
						Log.e("AsyncHttpClientMgrNonModel.java strResult:", strResult);
						Message msg = new Message();
						msg.what = MyHandler.MSG_SUCCESS;
						Bundle data1 = new Bundle();
						data1.putString("info", strResult);
						msg.setData(data1);
						if (handler != null) {
							handler.sendMessage(msg);
						}

					} else {
						Log.e("error code:", String.valueOf(httpResponse.getStatusLine()
								.getStatusCode()));

						Message msg = new Message();
						msg.what = MyHandler.MSG_FAILED;
						Bundle bundle = new Bundle();
						bundle.putString("info", "服务器错误状态码:"
								+ httpResponse.getStatusLine().getStatusCode());
						msg.setData(bundle);
						if (handler != null) {
							handler.sendMessage(msg);
						}

					}
				} catch (IOException e) {
					// Timeouts and other I/O errors share one message; any other exception gets a
					// generic server error message.
					Message msg = new Message();
					msg.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info", "连接超时,请重试!");
					msg.setData(bundle);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = MyHandler.MSG_FAILED;
					Bundle bundle = new Bundle();
					bundle.putString("info", "服务器异常!");
					msg.setData(bundle);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				} finally {
					// Shuts down this run's own client on every outcome.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();

	}
	 /**
	  * Reads with the platform default charset and joins lines with the system line separator; on
	  * an IOException it returns whatever was read so far.
	  */
	 private String convertString(InputStream inputStream) {
		  StringBuilder stringBuilder = new StringBuilder();
		  String line = null;
		  BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		  boolean first = true;
		  try {
		   while ((line = br.readLine()) != null) {
		    if (!first) {
		     stringBuilder.append(System.getProperty("line.separator"));
		    } else {
		     first = false;
		    }
		    stringBuilder.append(line);
		   }
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  return stringBuilder.toString();
		 }
}
