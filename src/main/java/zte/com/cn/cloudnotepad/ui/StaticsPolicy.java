/*
 * Counts app use and uploads usage data through the statistics SDK, and stores the user's
 * acceptance choice in the default shared preferences. The constructor opens those preferences and
 * one editor that later writes reuse. setZteStatsInfo initialises the SDK, records one use, then
 * starts an upload whose result reaches a SendResult instance.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talletia.statistics.sdk.CollectionSendResult;
import com.talletia.statistics.sdk.ZTEStatistics;

public class StaticsPolicy { 
    
    private static final String TAG = "StaticsPolicy";
    private Context    mContext = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    
    private static final int ONE_WEEK   = 7*24*60*60*1000; // 一周
    private static final int ONE_MONTH  = 30*24*60*60*1000; // 大约1个月
    private static final int TWO_MONTH  = 2*30*24*60*60*1000;
    private static final int MAX_COUNT_NUMBER = 29;
    
    public StaticsPolicy(Context c) {
        mContext = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = preferences.edit();
    }
    public void setAcceptPreference(boolean b){
        // Stores the choice under the key "isAccept"; commit writes synchronously, so the value is
        // saved before the call returns.
        if(b) editor.putBoolean("isAccept", true).commit();
        else editor.putBoolean("isAccept", false).commit();   
    }
    
    public void setZteStatsInfo() {
        ZTEStatistics.init(mContext);
        ZTEStatistics.increaseUseTimes();
        // Order matters here: the SDK gets the context, this use is counted, then the upload
        // reports its outcome to the callback.
        SendResult sr=new SendResult();
        ZTEStatistics.sendCollectionInfo(sr); 
    }

    public  class SendResult implements CollectionSendResult{
        @Override
        public  void result(boolean rs) {
         Log.d(TAG, "result="+rs);
         // A failed upload is retried once. The retry passes null, so its own result never comes
         // back here and cannot start another retry.
         if(!rs){
             ZTEStatistics.sendCollectionInfo(null); // upload failed, try sending again without a callback
         }
        }
    }
}
