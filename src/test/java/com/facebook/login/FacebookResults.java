/*
 * Gives tests an Intent that carries a successful login result, with a token for the given string.
 * Placing it in the SDK's own package lets it build that result.
 */
package com.facebook.login;

import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Builds the result the SDK's login screen hands back for a granted token (its builders are package-private). */
public class FacebookResults {
    public static Intent tokenResult(String token) {
        Set<String> permissions = new HashSet<>(Collections.singleton("email"));
        // getApplicationId needs the SDK initialised first, which AppStart.providers does through
        // FacebookInitProvider.
        String appId = FacebookSdk.getApplicationId();
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, "rerequest", appId, "test-auth");
        // The token's user id is "1", and the token and the request share one permission set
        // holding only email.
        AccessToken accessToken = new AccessToken(token, appId, "1", permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
