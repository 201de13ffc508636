/*
 * Checks connectivity in stages. The first stage asks whether the device has an active, available
 * network. The second asks whether an address answers a reachability probe within five seconds.
 * The third asks whether a TCP connect to a given port succeeds. isNetworkUser runs the stages in
 * that order, stops at the first failure and returns the matching Common code. getNetWorkType
 * reports the active network's type, or -100 when no network is available. The probes block while
 * they wait and log their outcome under the tag "Common".
 */
package com.pelnevo.bookcollege.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetManager {
	public static final String TAG = "Common";
	
	public static int isNetworkUser(Context context ,String ip,int port){
		// The result starts at the worst code and moves to the next stage's failure code before
		// each check. For example, with the network up and the host reachable but the port closed,
		// the result stays at 3.
		int result = Common.UNAVAILABLE_NETWORK;
			
		if(isNetworkAvailable(context)){
			result = Common.UNAVAILABLE_HOST;
			if(isReachHost(ip)){
				result = Common.UNAVAILABLE_HOST_AND_PORT;
				if(isAvailableHostAndPort(ip, port)){
					result = Common.CHECK_NET_SUCCESS;
				}
			}
		}
		
		return result;
	}
	
	public static  boolean isNetworkAvailable(Context context) {
		boolean result = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = conn.getActiveNetworkInfo();
			// wifi or 3g is enable
			/* connect network */
			if (networkinfo != null && networkinfo.isAvailable()) {
				result = true;
				Log.d(TAG," Web------config Success="+result);
			} else {
				Log.d(TAG," Web------config Success="+result);
			}
		} catch (Exception ex) {
			Log.d(TAG, " Bug-----------------config" + ex.getMessage());
		}
		return result;
	}
	
	public static boolean isReachHost(String ip){
		boolean result = false;
		try{
			InetAddress address = InetAddress.getByName(ip);
			// Waits up to 5000 ms. A name that fails to resolve, or an I/O error, leaves the
			// result false.
			result = address.isReachable(5000);
		}catch(UnknownHostException uhe){
			Log.d(TAG, "is unReach host . error="+uhe.toString());
		}catch(IOException ioe){
			Log.d(TAG, "is unReach host . error="+ioe.toString());
		}
		
		return result;
	}
	
	public static boolean isAvailableHostAndPort(String ip,int port){
		boolean result = false;
		Socket server = null;
		try{	
			server = new Socket();
			InetSocketAddress address = new InetSocketAddress(ip,port);
			// connect is called without a timeout argument, so how long it may block is left to
			// the system.
			server.connect(address);
			server.close();
			result = true;
		}catch(IOException ioe){
			Log.d(TAG, "is isAvailableHostAndPort host . error="+ioe.toString());
		}finally{
			// The finally block closes the socket again so that a failed connect also releases it.
			// Closing a Socket that is already closed has no effect.
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	public static int getNetWorkType(Context context) {
		// -100 marks that no network is available. Otherwise the value is the ConnectivityManager
		// type constant of the active network.
		int network = -100;
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
		// wifi or 3g is enable
		/* connect network */
		if (networkinfo != null && networkinfo.isAvailable()) {
			network = networkinfo.getType();
			Log.d(TAG," Web------config Success=true");
		} else {
			Log.d(TAG," Web------config Success=false");
		}
		return network;
	}
	
}
