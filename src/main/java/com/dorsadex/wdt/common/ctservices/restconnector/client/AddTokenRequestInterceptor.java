/*
 * Request interceptor installed by AuthenticatedHttpClient to set the Authorization header from
 * the authenticator's current token.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.TokenBasedAuthenticator;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.Strings;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Adds the bearer token header to each request just before it is sent,
 * unless the request already carries the current token.
 */
public class AddTokenRequestInterceptor implements HttpRequestInterceptor {

    private final TokenBasedAuthenticator tokenBasedAuthenticator;

    public AddTokenRequestInterceptor(TokenBasedAuthenticator tokenBasedAuthenticator) {
        this.tokenBasedAuthenticator = tokenBasedAuthenticator;
    }

    @Override
    public void process(HttpRequest interceptedRequest, EntityDetails entity, HttpContext context) throws HttpException, IOException {
        try {
            String token = tokenBasedAuthenticator.getToken();
            // A header counts as current only if it starts with "Bearer " and ends with the token
            // just fetched; a stale token, another scheme or no header leads to a rewrite.
            boolean authorizationPresent = Optional.ofNullable(interceptedRequest.getFirstHeader("Authorization"))
                    .map(NameValuePair::getValue)
                    .filter(value -> value.startsWith("Bearer ") && value.endsWith(token))
                    .isPresent();
            // setHeader replaces any existing Authorization header rather than adding a second
            // one.
            if (!authorizationPresent)
                interceptedRequest.setHeader("Authorization", "Bearer " + sanitize(token));
        } catch (RestConnectorAuthenticationException e) {
            // process may only throw HttpException or IOException, so the authentication failure
            // travels as the cause, and AuthenticatedHttpClient unwraps it.
            throw new IOException(e);
        }
    }

    /**
     * Removes CR and LF so the token cannot end the header line; for example, "ab\r\ncd" becomes
     * "abcd".
     */
    private String sanitize(String value) {
        String s = value;

        //remove CRLFs to prevent header injection
        s = Strings.CI.remove(s, "\r");
        s = Strings.CI.remove(s, "\n");

        return s;
    }
}
