// Stand-in for the Baidu sign-in that grants the cloud-disk token (the Baidu service is not to be had
// here): every request with an account token is granted a new token, kept in the stand-in disk's
// folder so that BaiduPCSClient accepts it.
package com.baidu.pcs;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class BaiduOAuth {
    public static final String EXPIRES_IN = "2592000";

    public static String authorize(String accountToken) {
        if (accountToken == null || accountToken.length() == 0) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        try {
            new File(tokens(), token).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return token;
    }

    static boolean isGranted(String token) {
        return token != null && token.length() > 0 && new File(tokens(), token).exists();
    }

    private static File tokens() {
        File dir = new File(BaiduPCSClient.root(), "tokens");
        dir.mkdirs();
        return dir;
    }
}
