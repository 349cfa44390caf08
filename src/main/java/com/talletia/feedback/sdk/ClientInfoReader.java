/*
 * Collects device, carrier, app and build details and turns them into a JSON string. The
 * constructor reads telephony and package data once into instance fields. Model, brand, OS version
 * and handset software version are read live from Build and system properties each time
 * toJSONString runs. Account and uid are static, so values set through the static setters are
 * shared by every instance and appear in all later JSON output until they are replaced.
 */
package com.talletia.feedback.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoReader {
	/**
	 * Key names that toJSONString writes into the JSON; renaming one changes the output format.
	 */
	private static final String JS_DEVICEID = "deviceId";
	private static final String JS_SUBSCRIBERID = "sId";
	private static final String JS_OPERATOR = "operator";
	private static final String JS_NETWORKTYPE = "netType";
	private static final String JS_OSVERSION = "osVer";
	private static final String JS_APPUID = "appUid";
	private static final String JS_APPVERCODE = "appVerCode";
	private static final String JS_APPVERNAME = "appVerName";
	private static final String JS_BRAND = "brand";
	private static final String JS_MODEL = "model";
	private static final String JS_MOBILE_SW_VER = "mobileSWVer";
	private static final String JS_UID = "uid";
	private static final String JS_ACCOUNT = "account";
	
	private String deviceId = null;
	private String subscriberId = null;
	private String operator = null;
	private String networkType = null;
	private String appUid = null;
	private int appVersionCode = 0;
	private String appVersionName = null;
	private String ip = null;
	/**
	 * Static so they outlive any single reader: FeedbackManager's account lookup sets them, and
	 * the new reader built for each request picks them up.
	 */
	private static String account = null;
	private static String uid = null;
	
	
	/**
	 * Telephony and package reads sit in separate try blocks, so a failure in one (a refused
	 * permission or a missing service, for example) leaves only that block's fields null or zero.
	 * Within a block, fields assigned before the failing call keep their values.
	 */
	public ClientInfoReader(Context context){
		try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			this.operator = tm.getNetworkOperatorName();
			this.deviceId = tm.getDeviceId();
			this.subscriberId = tm.getSubscriberId();
			this.networkType = getNetWorkType(tm.getNetworkType());
		}
		catch(Exception e)
		{
			LogHelper.i("read phone state failed! exception:"+e);
		}
		
		try{
			PackageManager pm = context.getPackageManager();
			String pkg = context.getPackageName();
			ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			// Reads the manifest meta-data entry named appuid; an app with no meta-data at all
			// yields null instead of throwing.
			this.appUid = ai.metaData == null ? null : ai.metaData.getString("appuid");
			PackageInfo pinfo = pm.getPackageInfo(pkg, 0);
			this.appVersionName = pinfo.versionName;
			this.appVersionCode = pinfo.versionCode;
		}
		catch(Exception e)
		{
			LogHelper.i("read appuid failed! exception:"+e);
		}
		
	}
	
	public String readSubscriberId()
	{
		return this.subscriberId;
	}
	
	public String readDeviceId()
	{
		
		return this.deviceId;
	}
	public String readDeviceModel(){
        return Build.MODEL; 
	}
	public String readDeviceBrand(){
		return Build.BRAND;
	}
	public String readAndroidVersion(){
		return Build.VERSION.RELEASE; 
	}
	public String readHandsetSWVersion(){
		String handsetSWVersion = "unknown";
		String displayId = "unknown";
		try {
			// SystemProperties is not public API, so its static get(key, default) is reached by
			// reflection, and the receiver passed to invoke is ignored. If any reflective step
			// fails, both values stay unknown and the method returns unknown.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			handsetSWVersion = (String)(get.invoke(c, "apps.setting.product.release", "unknown"));
			displayId =  (String)(get.invoke(c, "ro.build.display.id", "unknown"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}	
		// fall back to the build display id when no product release is set
		return handsetSWVersion.equals("unknown") ? displayId : handsetSWVersion;
	}
	public String readAppId(){
		return this.appUid;
	}
	public String readAppVersionName(){
		return this.appVersionName;
	}
	/**
	 * The address is cached in ip after the first successful scan. Every interface and address is
	 * visited and ip is overwritten on each match, so the last non-loopback IPv4 address found
	 * wins. If none is found, ip stays null and the next call scans again.
	 */
	public String readIpAddress(){
		if(ip == null){
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							ip = inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		return this.ip;
	}
	
	public static void setAccount(String account){
		ClientInfoReader.account = account;
	}
	
	public static void setUid(String uid){
		ClientInfoReader.uid = uid;
	}
	
	
	/**
	 * Android's JSONObject.put removes the key when given a null value, so fields that could not
	 * be read are left out rather than written as null. Returns null only if a put throws
	 * JSONException.
	 */
	public String toJSONString(){
		String clientinfo = null;
		JSONObject json = new JSONObject();
		try{
			json.put(JS_DEVICEID, this.deviceId);
			json.put(JS_APPUID, this.appUid);
			json.put(JS_APPVERCODE, this.appVersionCode);
			json.put(JS_APPVERNAME,this.appVersionName);
			json.put(JS_SUBSCRIBERID, this.subscriberId);
			json.put(JS_OPERATOR, this.operator);
			json.put(JS_NETWORKTYPE, this.networkType);
			json.put(JS_MODEL, this.readDeviceModel());
			json.put(JS_BRAND, this.readDeviceBrand());
			json.put(JS_OSVERSION, this.readAndroidVersion());
			json.put(JS_MOBILE_SW_VER, this.readHandsetSWVersion());
			// Static values, so these reflect whatever was last passed to setAccount and setUid by
			// any caller.
			json.put(JS_ACCOUNT, account);
			json.put(JS_UID, uid);
			clientinfo = json.toString();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return clientinfo;
	}
	
	

    /**
     * Maps a TelephonyManager network type constant to a readable label; for example,
     * NETWORK_TYPE_LTE gives "LTE". Any value without a case, including types newer than this
     * list, keeps the initial "unknown".
     */
    private String getNetWorkType(int networkType) {
        String ret = "unknown";

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                ret = "GPRS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                ret = "EDGE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                ret = "UMTS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                ret = "HSDPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPA: {
                ret = "HSPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                ret = "HSUPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA: {
                ret = "CDMA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                ret = "EVDO revision A";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                ret = "EVDO revision 0";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                ret = "1xRTT";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                ret = "LTE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EHRPD: {
                ret = "eHRPD";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                ret = "EVDO revision B";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                ret = "unknown";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                ret = "iDen";
                break;
            }
        }
        return ret;
    }

}
