/*
 * Exposes stored HTTP retry entries through EventBasedContentProvider, supplying the http_retry
 * table, the oid column and URIs built per event oid under the httpretry authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * Content provider for stored HTTP retry entries.
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {
    public HttpRetryContentProvider() {
        super();
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.appS7XEmueSXG.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }
}
