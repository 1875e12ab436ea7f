/*
 * Builds a new Apache HttpClient on each call, with default parameters. Its scheme registry sends
 * http through plain sockets on port 80 and https through the library's default SSL socket factory
 * on port 443.
 */
package com.ixvefen.task;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    /**
     * The client is shared by concurrent callers (see RestTemplateFactory), hence the thread-safe
     * connection manager.
     */
    public static HttpClient getNewHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        // The same params object goes to both the connection manager and the client, so both read
        // one configuration.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
