// Stand-in for the Baidu PCS cloud-disk client (the Baidu service is not to be had here): a cloud disk
// kept in a local folder, the system property "pcs.root" (default <tmp>/baidu-pcs). Cloud paths are
// absolute ("/apps/..."); an access token must have been granted by BaiduOAuth. Error codes as the
// app checks them: 0 ok, 110 invalid token, 111 expired token, 31061 file exists, 31066 file not found.
package com.baidu.pcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaiduPCSClient {
    public static final int NO_ERROR = 0;
    public static final int INVALID_TOKEN = 110;
    public static final int TOKEN_EXPIRED = 111;
    public static final int FILE_EXISTS = 31061;
    public static final int FILE_NOT_FOUND = 31066;
    public static final int IO_ERROR = 31000;

    public interface ProgressListener {
        void onProgress(long bytes, long total);
    }

    private String mAccessToken;

    public BaiduPCSClient(String accessToken) {
        mAccessToken = accessToken;
    }

    static File root() {
        File root = new File(System.getProperty("pcs.root", System.getProperty("java.io.tmpdir") + "/baidu-pcs"));
        root.mkdirs();
        return root;
    }

    private File file(String cloudPath) {
        return new File(root(), "disk" + cloudPath);
    }

    private int check() {
        return BaiduOAuth.check(mAccessToken);
    }

    public BaiduPCSActionInfo.PCSMetaResponse meta(String path) {
        BaiduPCSActionInfo.PCSMetaResponse ret = new BaiduPCSActionInfo.PCSMetaResponse();
        File f = file(path);
        ret.status.errorCode = check() != NO_ERROR ? check() : f.exists() ? NO_ERROR : FILE_NOT_FOUND;
        ret.commonFileInfo.path = path;
        ret.commonFileInfo.isDir = f.isDirectory();
        ret.commonFileInfo.size = f.isFile() ? f.length() : 0;
        return ret;
    }

    public BaiduPCSActionInfo.PCSListInfoResponse list(String path) {
        BaiduPCSActionInfo.PCSListInfoResponse ret = new BaiduPCSActionInfo.PCSListInfoResponse();
        File dir = file(path);
        ret.status.errorCode = check() != NO_ERROR ? check() : dir.isDirectory() ? NO_ERROR : FILE_NOT_FOUND;
        if (ret.status.errorCode == NO_ERROR) {
            for (String name : dir.list()) {
                BaiduPCSActionInfo.PCSCommonFileInfo info = meta(path + "/" + name).commonFileInfo;
                ret.list.add(info);
            }
        }
        return ret;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse makeDir(String path) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        File dir = file(path);
        ret.status.errorCode = check() != NO_ERROR ? check() : dir.exists() ? FILE_EXISTS
                : dir.mkdirs() ? NO_ERROR : IO_ERROR;
        return ret;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse uploadFile(String localPath, String cloudPath, ProgressListener listener) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        File target = file(cloudPath);
        ret.status.errorCode = check() != NO_ERROR ? check() : target.exists() ? FILE_EXISTS
                : copy(new File(localPath), target, listener);
        return ret;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String cloudPath, String localPath, ProgressListener listener) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        File source = file(cloudPath);
        ret.status.errorCode = check() != NO_ERROR ? check() : !source.isFile() ? FILE_NOT_FOUND
                : copy(source, new File(localPath), listener);
        return ret;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse rename(String path, String newName) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        File source = file(path);
        File target = new File(source.getParentFile(), newName);
        ret.status.errorCode = check() != NO_ERROR ? check() : !source.exists() ? FILE_NOT_FOUND
                : target.exists() ? FILE_EXISTS : source.renameTo(target) ? NO_ERROR : IO_ERROR;
        return ret;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFile(String path) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        File f = file(path);
        ret.status.errorCode = check() != NO_ERROR ? check() : !f.exists() ? FILE_NOT_FOUND : delete(f) ? NO_ERROR : IO_ERROR;
        return ret;
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return f.delete();
    }

    private static int copy(File source, File target, ProgressListener listener) {
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                done += len;
                if (listener != null) {
                    listener.onProgress(done, source.length());
                }
            }
            return NO_ERROR;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }
}
