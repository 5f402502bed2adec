/*
 * Lazily builds one shared service that loads eBay credentials from a bundled raw resource, then
 * requests production application tokens for a single public API scope through the eBay OAuth
 * client.
 */
package com.drarivia.app.classes;

import com.ebay.api.client.auth.oauth2.CredentialUtil;
import com.ebay.api.client.auth.oauth2.OAuth2Api;
import com.ebay.api.client.auth.oauth2.model.AccessToken;
import com.ebay.api.client.auth.oauth2.model.Environment;
import com.ebay.api.client.auth.oauth2.model.OAuthResponse;
import com.drarivia.app.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class OAuthEbayService {
    private static OAuth2Api oauth2Api;
    private static final List<String> SCOPE_LIST_PRODUCTION = Collections.singletonList("https://api.ebay.com/oauth/api_scope");
    private static OAuthEbayService instance = null;

    public static OAuthEbayService getInstance(){
        // init runs only on the first call, so credentials are loaded once before any token
        // request.
        if(instance == null){
            init();
            instance = new OAuthEbayService();
        }
        return instance;
    }

    private static void init(){
        try {
            CredentialUtil.load(DrariViaApplication.getContext().getResources().openRawResource(R.raw.ebay_config));
        } catch (Exception e) {
            e.printStackTrace();
        }
        oauth2Api = new OAuth2Api();
    }

    /**
     * Performs a network request for an application token. Returns null on IOException, or when
     * the answer holds no token (an error response).
     */
    public String getAccessToken(){
        String accessToken;
        try{
            OAuthResponse appToken = oauth2Api.getApplicationToken(Environment.PRODUCTION, SCOPE_LIST_PRODUCTION);
            // A response without a token becomes null here rather than an exception.
            accessToken = appToken.getAccessToken().map(AccessToken::getToken).orElse(null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return accessToken;
    }
}
