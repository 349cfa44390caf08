/*
 * Wraps a cloud-storage client. bindBaiduPcs, or initBaiduPcs with a saved token, must run first
 * to create mBaiduPCSClient, which every file method calls. The file methods return the client's
 * status error code, which the list and download paths treat as success only when it is 0. Uploads
 * and downloads report byte counts through one shared adapter to the listener set here.
 */
package zte.com.cn.cloudnotepad.backup.baidu;

import android.content.Context;

import com.baidu.pcs.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;

import java.util.ArrayList;
import java.util.List;

import zte.com.cn.cloudnotepad.backup.BackupUtils;

/**
 * 百度云盘的封装: 授权, 列目录, 上传, 下载, 重命名, 删除
 */
public class BaiduPcs {
    private Context mContext;
    public BaiduPCSClient mBaiduPCSClient;
    public String mAccessToken;
    public String mExpires;
    public long mTotal;
    private OnProgressBaiduStatusListener mProgressListener;

    public interface OnProgressBaiduStatusListener {
        void onProgress(long bytesWritten, long totalSize);
    }

    public interface OnCompleteBaiduBindListener {
        void onComplete(int exitCode);
    }

    /**
     * Reads mProgressListener on each callback, so a listener set during a transfer still receives
     * the later counts.
     */
    private final BaiduPCSClient.ProgressListener mClientListener = new BaiduPCSClient.ProgressListener() {
        @Override
        public void onProgress(long bytes, long total) {
            if (mProgressListener != null) {
                mProgressListener.onProgress(bytes, total);
            }
        }
    };

    public BaiduPcs(Context context) {
        mContext = context;
    }

    public void setOnProgressBaiduStatusListener(OnProgressBaiduStatusListener listener) {
        mProgressListener = listener;
    }

    public void initBaiduPcs(String accessToken) {
        mAccessToken = accessToken;
        mBaiduPCSClient = new BaiduPCSClient(accessToken);
    }

    /**
     * 用账号令牌换取云盘令牌: 0 成功, 1 失败
     */
    public void bindBaiduPcs(String accountToken, OnCompleteBaiduBindListener listener) {
        // When authorization yields no token, nothing is saved and any existing client is kept.
        String token = BaiduOAuth.authorize(accountToken);
        if (token == null) {
            listener.onComplete(1);
            return;
        }
        mExpires = BaiduOAuth.expiresIn();
        initBaiduPcs(token);
        // Stored under the key that getAccessTokenFromSharedPrefs reads back.
        BackupUtils.saveAccessTokenToSharedPrefs(mContext, token);
        listener.onComplete(0);
    }

    public List<String> getFilePathList(String dir) {
        // Null on a listing error, and an empty list for an empty folder.
        BaiduPCSActionInfo.PCSListInfoResponse ret = mBaiduPCSClient.list(dir);
        if (ret.status.errorCode != 0) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (BaiduPCSActionInfo.PCSCommonFileInfo info : ret.list) {
            list.add(info.path);
        }
        return list;
    }

    public int downloadFile(String cloudPath, String localPath) {
        // Metadata is fetched before the download. mTotal holds the file size only on success, so
        // a 2048-byte file downloaded with code 0 sets mTotal to 2048, and any error sets it to 0.
        BaiduPCSActionInfo.PCSMetaResponse meta = mBaiduPCSClient.meta(cloudPath);
        int result = mBaiduPCSClient.downloadFile(cloudPath, localPath, mClientListener).status.errorCode;
        mTotal = result == 0 ? meta.commonFileInfo.size : 0;
        return result;
    }

    public int uploadFile(String localPath, String cloudPath) {
        return mBaiduPCSClient.uploadFile(localPath, cloudPath, mClientListener).status.errorCode;
    }

    public int makeDir(String cloudPath) {
        return mBaiduPCSClient.makeDir(cloudPath).status.errorCode;
    }

    public int rename(String cloudPath, String newName) {
        return mBaiduPCSClient.rename(cloudPath, newName).status.errorCode;
    }

    public int deleteFile(String cloudPath) {
        return mBaiduPCSClient.deleteFile(cloudPath).status.errorCode;
    }
}
