// Stand-in for the Baidu sign-in that grants the cloud-disk token (the Baidu service is not to be had
// here): every request with an account token is granted a new token, kept in the stand-in disk's
// folder so that BaiduPCSClient accepts it until it expires (system property "pcs.token.lifetime",
// in seconds, default 30 days).
package com.baidu.pcs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class BaiduOAuth {
    public static String authorize(String accountToken) {
        if (accountToken == null || accountToken.length() == 0) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + 1000 * Long.parseLong(expiresIn());
        try {
            Files.write(new File(tokens(), token).toPath(), String.valueOf(expiry).getBytes());
        } catch (IOException e) {
            return null;
        }
        return token;
    }

    public static String expiresIn() {
        return System.getProperty("pcs.token.lifetime", "2592000");
    }

    /** 0 for a granted token, 111 once it has expired, 110 for any other */
    static int check(String token) {
        File file = new File(tokens(), token == null ? "" : token);
        try {
            long expiry = Long.parseLong(new String(Files.readAllBytes(file.toPath())));
            return System.currentTimeMillis() < expiry ? BaiduPCSClient.NO_ERROR : BaiduPCSClient.TOKEN_EXPIRED;
        } catch (IOException | NumberFormatException e) {
            return BaiduPCSClient.INVALID_TOKEN;
        }
    }

    private static File tokens() {
        File dir = new File(BaiduPCSClient.root(), "tokens");
        dir.mkdirs();
        return dir;
    }
}
