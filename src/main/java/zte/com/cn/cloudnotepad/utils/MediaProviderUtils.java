/*
 * Asks the Android media scanner to index one file path. commit creates a helper that connects;
 * once connected the scan starts, and the connection is closed when the scan reports completion.
 */
package zte.com.cn.cloudnotepad.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaProviderUtils {
    private String mPath;
    private Context mContext;

    public MediaProviderUtils(Context context, String path) {
        mContext = context;
        mPath = path;
    }

    public void commit(){
        MediaScannerHelper helper = new MediaScannerHelper(mContext, mPath);
        // connect returns before any scanning; the scan itself runs later in the connection
        // callbacks.
        helper.doScan();
    }

    public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mScanner;
        private String mPath;

        public MediaScannerHelper(Context context, String path) {
            mScanner = new MediaScannerConnection(context, this);
            mPath = path;
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mScanner.scanFile(mPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mScanner.disconnect();
        }

        public void doScan() {
            mScanner.connect();
        }

    }
}
