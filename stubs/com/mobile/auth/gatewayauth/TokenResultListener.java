// Stand-in for the carrier one-key login SDK (a sign-in service): callback of the environment check and the token request.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
