/*
 * Opens a feedback web page, or asks for a count of new replies, passing device and account
 * details as an encrypted clientinfo query parameter. Before either action it binds to an external
 * account service found by intent action. The connection arrives asynchronously, and its callback
 * copies the user's mobile or email and uid into ClientInfoReader's static fields. feedback waits
 * for that through up to three 500 ms timer retries, and getMyNewReplyCount waits by sleeping up
 * to three seconds. Both unbind at the end, so the next call binds again.
 */
package com.talletia.feedback.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.zx.AuthComp.IMyService;

public class FeedbackManager {

	/**
	 * Default base URL. getMyNewReplyCount appends "do?..." straight onto the base, so a
	 * replacement URL passed to the constructor needs its trailing slash.
	 */
	private final String PORTAL_URL  = "http://portal.example/feedback/";
	private static final String KEY = "FEEDBACK_DES_KEY";
	private static final String KEY_SDK_VERSION = "sdkVer";
	private static final String SDK_VERSION = "2.0.6";
	private Context context = null;
	private IMyService myService = null;
	private ServiceConnection serviceConnection = null;
	private volatile boolean isConnected = false;
	private volatile boolean isBound = false;
	private String openurl = null;
	private static final int MAX_RETRY_TIME = 3;
	private int retryTime = 0;
	
	public FeedbackManager(){
		
	}
	
	public FeedbackManager(Context ctx)
	{
        this(ctx,null);
	}
    
    public FeedbackManager(Context ctx,String posturl)
    {
		context = ctx;
		if(posturl == null)
		{
			this.openurl = PORTAL_URL;
		}
		else
		{
			this.openurl = posturl;
		}
	}

    private void initServiceConnection() {
		serviceConnection = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogHelper.i("account onServiceDisconnected ");
				myService = null; 
				isConnected = false;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LogHelper.i("account onServiceConnected ");
				// Account fields are written before isConnected is set, so a caller that sees
				// connected also sees the account data.
				myService = IMyService.Stub.asInterface(service);
				setAccount();
				isConnected = true;
			}
		};

	}
	
    private void bindAccountService() {
    	initServiceConnection();
    	Intent myintent = new Intent("org.zx.AuthComp.IMyService");
    	// resolveService finds the component that answers the action, and setClassName makes the
    	// intent explicit. When nothing resolves, bindService is skipped and isBound stays false,
    	// so callers go on without account data.
    	ResolveInfo info = context.getPackageManager().resolveService(myintent, 0);
    	if (info != null) {
    		myintent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
    	}
    	isBound = info != null && context.bindService(myintent, serviceConnection, Context.BIND_AUTO_CREATE);
    	LogHelper.i("bindAccountService success? "+isBound);
	}

	private void unBindAccountService(){
    	LogHelper.i("unBindAccountService");
    	try{
    		context.unbindService(serviceConnection);
    	}catch(Exception e){
    		LogHelper.i("unBindAccountService exception:" + e);
    	}
    	serviceConnection = null;
    	myService = null; 
    	isConnected = false;
    	isBound = false;
    }
	
	public void feedback(){
		if(!isBound){
			bindAccountService();
		}
		// retryTime is only incremented while bound and not connected. Values 0, 1 and 2 pass the
		// test and each schedules a retry. On the fourth pass, 3 fails the test and the page opens
		// without waiting further, possibly without account data.
		if(isBound&&!isConnected&&retryTime++<MAX_RETRY_TIME){
			LogHelper.i("feedback() account service isn't connected! 2");
			delayFeedback();
		}else{				
			retryTime = 0;
			// If getClientinfo returned null, concatenation puts the text null into the query.
			// Only the base URL is logged, not the client info.
			String actualURL = openurl+"?clientinfo="+getClientinfo();
			LogHelper.i("fullUrl:"+openurl);
			final Uri uri = Uri.parse(actualURL);
			// startActivity throws when no activity handles the intent, so each failure falls
			// through to the next choice: a specific browser package, then the stock Android
			// browser, then any handler. A toast is shown only if all three fail.
			try {
				startUmeBrowser(uri);
			} catch (Exception e) {
				LogHelper.i("start ume browser to view the web page failed.", e);
				try {
					startAndroidBrowser(uri);
				} catch (Exception ex) { 
					LogHelper.i("start android browser to view the web page failed.", ex);
					try {
						startOthersBrowser(uri);
					} catch (Exception exx) {
						LogHelper.i("start any browser to view the web page failed.", exx);
						displayToast();
					}
				}
			}
			 unBindAccountService();
		}
	}

	private void displayToast() {
		String defaultLocale = Locale.getDefault().getLanguage();
		String warnInfo = "Sorry,feedback failed,please installed or enabled browser app and try again!";
		if("zh".equals(defaultLocale)) {
			warnInfo = "对不起，意见反馈失败，请安装或启用浏览器后重试。";
		}
		Toast.makeText(context, warnInfo, Toast.LENGTH_LONG).show();
	}

	private void startUmeBrowser(Uri uri) throws Exception{
		Intent intent = new Intent();
		intent.setPackage("com.ume.browser");
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	private void startAndroidBrowser(Uri uri) throws Exception{
		Intent intent = new Intent();
		intent.setPackage("com.android.browser");
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	private void startOthersBrowser(Uri uri) throws Exception{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	/**
	 * A new ClientInfoReader is built on each call, so telephony and package data are read again,
	 * and the current static account fields are included. Returns null if reading, JSON handling
	 * or encryption throws.
	 */
	public String getClientinfo(){
		String clientinfo = null;
		try {
			String cStr =new ClientInfoReader(context).toJSONString();
			JSONObject jSon = new JSONObject(cStr);
			jSon.put(KEY_SDK_VERSION, SDK_VERSION);
			cStr = jSon.toString();
			LogHelper.i("before encrypt str length = "+cStr.length());
			clientinfo = DESCodec.encrypt(cStr, KEY);
		} catch (Exception e) {
			LogHelper.i("clientinfo==null exception:" + e);
		}
		return clientinfo;
	}
	
	private void setAccount(){
		try {
			String mobile = null;
			String email = null;
			String uid = null;
			String usrStr = myService.getUser();
			// A null user string sets the account to an empty string but leaves any earlier uid in
			// place.
			if(usrStr == null){
				ClientInfoReader.setAccount("");
			}else{
				try {
					JSONObject usrObject = new JSONObject(usrStr);
					if(usrObject.has("mobile")){
						 mobile = usrObject.getString("mobile");
					}
					if(usrObject.has("email")){
						email = usrObject.getString("email");
					}
					if(usrObject.has("uid")){
						 uid = usrObject.getString("uid");
					}
					// Mobile is preferred. Email is used only when there is no mobile entry; with
					// neither, the account becomes null.
					if (mobile == null) {
						mobile = email;
					}
					ClientInfoReader.setAccount(mobile);
					ClientInfoReader.setUid(uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread for up to three one-second sleeps while waiting, then does network
	 * I/O. Service connection callbacks arrive on the main thread, so this must run on another
	 * thread for the wait to end early. Returns -1 when the response is not 200, the request
	 * fails, or the body is empty (getInput gives null) or not an integer.
	 */
	public int getMyNewReplyCount(){
		if(!isBound){
			bindAccountService();
		}
		while(isBound&&!isConnected){
			if(retryTime >= MAX_RETRY_TIME){
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			retryTime++;
		}
		retryTime = 0;
		HttpURLConnection con = null;
		int newReplyNum =-1;
		String actualURL = this.openurl + "do?action=getMyNewReplyCount&clientinfo="+getClientinfo();
		LogHelper.i("getNewMessageCount() actualUrl:"+this.openurl);
		try {
			URL url = new URL(actualURL);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-type","application/x-www-form-urlencoded;charset=UTF-8");	
			con.setRequestMethod("GET");
			con.connect();
			int repCode = con.getResponseCode();
			LogHelper.i("getNewMessageCount() repCode" + repCode);
			if (repCode == HttpURLConnection.HTTP_OK) {
				String repString = getInput(con);
				LogHelper.i("getNewMessageCount() Entity:" + repString);
				newReplyNum = Integer.valueOf(repString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.i("getNewMessageCount() exception:"+e);
		}finally {
			if (con != null) {
				con.disconnect();
			}
		}
		unBindAccountService();
	    return newReplyNum;
		
	}
	
	private String getInput(HttpURLConnection con){
		StringBuffer data = null;
		InputStream reqInputStream = null;
		InputStreamReader inputReader  = null;
		BufferedReader bufReader = null;
		try {
			reqInputStream = con.getInputStream();
            inputReader = new InputStreamReader(reqInputStream, "UTF-8");
            bufReader = new BufferedReader(inputReader);
		    data = new StringBuffer(512);
			String str;
			// Lines are joined without separators, so a body of "3" followed by a newline becomes
			// "3". Any read failure returns null.
			while ((str = bufReader.readLine()) != null) {
				data.append(str);
			}
			reqInputStream.close();
			inputReader.close();
			bufReader.close();
		} catch (Exception e1) {
			LogHelper.i("getInput() exception:"+e1);
			try {
				reqInputStream.close();
				inputReader.close();
				bufReader.close();
			} catch (Exception e) {
			}
		}	 

		if (data != null && data.length() > 0) {
			return data.toString();
		}  else {
			return null;
		}
	}

	/**
	 * The task runs on the timer's own thread, which has no Looper; Looper.prepare lets feedback
	 * create a Toast there. Because quitSafely is called before loop, loop handles only messages
	 * already due and then returns, so timer.cancel can run and end the thread. Each retry creates
	 * its own Timer.
	 */
	private void delayFeedback(){
		final Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				Looper.prepare();
				feedback();
				Looper.myLooper().quitSafely();
				Looper.loop();
				timer.cancel();
			}
		};
		timer.schedule(task, 500);
	}
	
	public String getVersion(){
		return SDK_VERSION;
	}
	
}
