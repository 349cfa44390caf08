/*
 * Asks the update server whether a newer build exists. getUpdateApkInfo chains three steps:
 * getRequestStr wraps the app description resource and the installed versionName and versionCode
 * into a one-element JSON array. getRespondStr POSTs that array as a Java-serialized String and
 * reads back a serialized String. parseRespondStr then turns the first JSON object of the reply
 * into an UpdateApkInfo. These calls block on network I/O, so they belong on a worker thread, as
 * CheckUpdateTask uses them; checkNetworkConnection separately classifies the current connection.
 */
package zte.com.cn.cloudnotepad.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class UpdaterNew {
    public class UpdateApkInfo {
        public String versionName;
        public String versionCode;
        public String url;
        public Long size;
        public String feature;
        /**
         * 1 means a newer version, 0 means no update or a non-200 reply, -1 a timeout, and -2 any
         * other failure or a malformed reply.
         */
        public int retState;
    }

    public class ResultInfo {
        /**
         * Null unless the server answered 200 and an object was read.
         */
        public String resultString;
        /**
         * Starts at -2; set to 1 on success, 0 on a non-200 status and -1 on timeout.
         */
        public int state;
    }

    private static final String HOST_url = "http://update.example:10003/appupgrade/multiupdate";

    private static final String IMEI = "&imei=";
    private static final String DOWNLOAD_SOURCE = "&from=";

    public static final int NOCONNECT = 0;
    public static final int WIFI = 1;
    public static final int GSM = 2;

    private static final String FIELD_hasUpdate = "hasUpdate";
    private static final String FIELD_versionName = "versionName";
    private static final String FIELD_versionCode = "versionCode";
    private static final String FIELD_summary = "summary";
    private static final String FIELD_ZTE_AutoUpdate_Url = "ZTE_AutoUpdate_Url";
    private static final String FIELD_size = "size";

    public UpdaterNew() {
        Log.d("zyt", "UpdateNew Create");
    }

    public int checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) NoteApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        int myType = NOCONNECT;

        // Wi-Fi counts if it is merely available, while mobile data counts only when its state is
        // CONNECTED; anything else gives NOCONNECT.
        NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netWorkInfo != null && netWorkInfo.isAvailable()) {
            myType = WIFI;
        } else {
            netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (netWorkInfo != null && (NetworkInfo.State.CONNECTED == netWorkInfo.getState())) {
                myType = GSM;
            } else {
                myType = NOCONNECT;
            }
        }
        return myType;
    }

    /**
     * String resource whose text ZTEJSONObject parses into the request object.
     */
    static private final int APP_DESCRIPTION = R.string.UpdateParam;

    public UpdateApkInfo getUpdateApkInfo() {
        Log.d("zyt", "getUpdateApkInfo");
        return parseRespondStr(getRespondStr(getRequestStr()));
    }

    private ResultInfo getRespondStr(String myJsonReqStr) {

        URL url;
        ResultInfo result = new ResultInfo();
        result.state = -2;

        HttpURLConnection httpURLConnection = null;
        ObjectInputStream ois = null;

        try {
            // The system property update.url, when set, replaces the built-in host.
            url = new URL(System.getProperty("update.url", HOST_url));
            httpURLConnection = (HttpURLConnection) url.openConnection();

            //设置连接超时为20秒
            httpURLConnection.setConnectTimeout(20000);
            //设置读取超时为10秒。
            httpURLConnection.setReadTimeout(10000);
            // 设置是否向httpURLConnection输出，true：向服务器端发送请求参数，
            // 例如使用post方式，使用httpURLConnection向服务器发送参数，发true。
            httpURLConnection.setDoOutput(true);
            // 设置是否从httpURLConnection读入，默认情况下是true
            httpURLConnection.setDoInput(true);
            // Post 请求不能使用缓存
            httpURLConnection.setUseCaches(false);
            //设置请求格式
            httpURLConnection.setRequestProperty("Content-type", "application/json");
            //设置请求方式
            httpURLConnection.setRequestMethod("POST");
            // 连接服务器
            httpURLConnection.connect();

            // 设置输出流
            ObjectOutputStream oos = new ObjectOutputStream(httpURLConnection.getOutputStream());

            // writeObject sends the String in Java serialization format rather than as raw JSON
            // text; a null request string is sent as a serialized null.
            oos.writeObject(myJsonReqStr);

            Log.d("zyt", "myJsonReqStr:\n" + myJsonReqStr);

            oos.flush();
            oos.close();

            int code = httpURLConnection.getResponseCode();

            // A non-200 status leaves resultString null and state 0, which parseRespondStr passes
            // on unchanged as retState 0.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d("zyt", "getResponseCode() is not 200");
                result.state = 0;
            } else {
                InputStream is = httpURLConnection.getInputStream();
                ois = new ObjectInputStream(is) {
                    // 回复是一个 String, 读取时不解析任何类; 其他对象一律拒绝
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                        // The InvalidClassException thrown here lands in the generic catch below
                        // and gives state -2.
                        throw new InvalidClassException(desc.getName(), "not a String");
                    }
                };
                Object obj = ois.readObject();

                // A serialized null reply makes obj null here, and the call falls into the generic
                // catch as state -2.
                result.resultString = obj.toString();
                result.state = 1;
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are caught before the general Exception, so they report -1 instead of -2.
            Log.d("zyt", "time out");
            e.printStackTrace();
            result.state = -1;
        } catch (Exception e) {
            Log.d("zyt", "other error e=" + e);
            e.printStackTrace();
            result.state = -2;
        } finally {
            // Runs on every path, closing the reply stream if one was opened and dropping the
            // connection.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        Log.d("zyt", "result:" + result.resultString);
        Log.d("zyt", "state:" + result.state);
        return result;
    }

    private String getRequestStr() {
        String msg = "";
        String result = null;
        try {
            // Any exception in this block is caught below and leaves result null.
            msg = NoteApp.getInstance().getString(APP_DESCRIPTION);

            PackageManager pm = NoteApp.getInstance().getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(NoteApp.getInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);

            ZTEJSONObject jsonObject = new ZTEJSONObject();
            jsonObject.parseAppDescription(msg, pinfo.versionName, pinfo.versionCode);

            JSONArray jsonArray = new JSONArray();
            // The request is a JSON array holding that single object.
            jsonArray.put(jsonObject);

            result = jsonArray.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("zyt", "result=" + result);
        return result;
    }

    private UpdateApkInfo parseRespondStr(ResultInfo resultInfo) {
        UpdateApkInfo apkInfo = new UpdateApkInfo();
        // With no reply text, the transport state from getRespondStr becomes retState directly.
        if (resultInfo.resultString == null) {
            apkInfo.retState = resultInfo.state;
        } else {
            try {
                // Only the first array element is read. getBoolean, getString and getLong throw
                // JSONException when a field is missing or cannot be converted.
                JSONObject jsonObject = new JSONArray(resultInfo.resultString).getJSONObject(0);
                boolean hasUpdate = jsonObject.getBoolean(FIELD_hasUpdate);
                if (!hasUpdate) {
                    apkInfo.retState = 0;
                } else {
                    apkInfo.retState = 1;
                }

                apkInfo.versionName = jsonObject.getString(FIELD_versionName);
                apkInfo.versionCode = jsonObject.getString(FIELD_versionCode);
                apkInfo.url = generateNewUrl(jsonObject.getString(FIELD_ZTE_AutoUpdate_Url));
                apkInfo.size = jsonObject.getLong(FIELD_size);
                apkInfo.feature = jsonObject.getString(FIELD_summary);
            } catch (JSONException e) {
                // Overrides the 0 or 1 set above, so a reply with hasUpdate true but no size field
                // ends as -2, and CheckUpdate then shows a network error.
                apkInfo.retState = -2;
                e.printStackTrace();
            }
        }
        return apkInfo;
    }

    /**
     * Logs the URL and returns it unchanged.
     */
    private String generateNewUrl(String url) {
        Log.d("zyt", "autoUpdateUrl:" + url);
        return url;
    }
}
