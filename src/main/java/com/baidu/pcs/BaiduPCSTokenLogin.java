/*
 * Builds a token-login URL carrying the current access token, a target page under baidu.com and a
 * signature over them and the app key.
 */
package com.baidu.pcs;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class BaiduPCSTokenLogin extends BaiduPCSActionBase {
    private static final String TAG = "BaiduPCSTokenLogin";
    
    private static final String defaultGotoUrl = "http://yun.baidu.com/wap/about";
    
    private String tokenLoginUrl = "https://openapi.baidu.com/phoenix/sso/tokenlogin?";

    private boolean checkUrlValid(final String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        String host;
        try {
            host = new URI(url.trim()).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("baidu.com") || host.endsWith(".baidu.com");
    }
    
    /**
     * Parts are joined without separators, so token "T", goto "G" and key "K" give
     * "access_token=Tgoto=GK".
     */
    private String generateTokenLoginSign(final String accessToken, final String appKey, final String gotoUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("access_token=").append(accessToken)
            .append("goto=").append(gotoUrl)
            .append(appKey);
        
        return BaiduPCSUtil.md5String(sb.toString());
    }
    
    
    public String getTokenLoginUrl(final String appKey, final String gotoUrl) throws Exception {
        if(TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("apiSecret error");
        }
        
        String url = null;
        // An empty goto falls back to the default page, whose host passes checkUrlValid.
        if(TextUtils.isEmpty(gotoUrl)) {
            url = defaultGotoUrl;
        }
        else {
            url = gotoUrl;
        }
        
        if(!checkUrlValid(url)) {
            throw new Exception("url is invalid");
        }
        
        // The app key enters only the sign; the query, appended after the '?' ending
        // tokenLoginUrl, holds token, goto and sign.
        String sign = generateTokenLoginSign(getAccessToken(), appKey, url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("goto", url));
        params.add(new BasicNameValuePair("sign", sign));
        
        String loginUrl = tokenLoginUrl + buildParams(params);
        
        return loginUrl;
    }

}
