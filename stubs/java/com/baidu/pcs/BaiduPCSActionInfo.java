// Stand-in for the Baidu PCS SDK's result types (the SDK's client is not to be had here):
// only what the folder-backed BaiduPCSClient in this folder returns.
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

    public static class PCSStatus {
        public int errorCode;
        public String message;
    }

    public static class PCSCommonFileInfo {
        public String path;
        public boolean isDir;
        public long size;
    }

    public static class PCSSimplefiedResponse {
        public PCSStatus status = new PCSStatus();
    }

    public static class PCSMetaResponse {
        public PCSStatus status = new PCSStatus();
        public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
    }

    public static class PCSListInfoResponse {
        public PCSStatus status = new PCSStatus();
        public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
    }
}
