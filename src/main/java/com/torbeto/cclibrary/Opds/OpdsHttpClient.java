/*
 * Keeps one static HTTP client with a connection pool, set up for a single content server.
 * createClientIfNeeded builds it only when no client exists, adding the username and password
 * stored for that server URL when both are present. shutdown closes the client and pool and clears
 * them, so the next createClientIfNeeded builds a fresh one. getClient returns the current client,
 * which is null after shutdown or after a bad URL.
 */
package com.torbeto.cclibrary.Opds;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.PasswordManager;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

import java.net.URISyntaxException;

//
// Holds the shared pooled http client used to talk to the content server.
//

class OpdsHttpClient
{

    /**
     * Milliseconds, used both for connecting and for waiting for a free pooled connection.
     */
    private static final int CONNECTION_TIMEOUT = 4500;

    private static OpdsHttpClient instance;
    private CloseableHttpClient client;
    private PoolingHttpClientConnectionManager cm;

    public static OpdsHttpClient getInstance()
    {
        return null;
    }

    private static void createInstance(String hostUrl)
    {
        if (instance == null)
            instance = new OpdsHttpClient();

        // Any previous client and pool are closed before new ones replace them; shutdown reads
        // instance.client, so the instance must exist before this call.
        shutdown();

        String hostName = null;

        try
        {
            URIBuilder uriBuilder = new URIBuilder(hostUrl);
            hostName = uriBuilder.getHost();
        }
        catch (URISyntaxException e)
        {
            Data.l("ContentServer: Bad URL in HttpConnection constructor: " + hostUrl, e);
            // With a bad URL no client is built, and getClient returns null afterwards.
            return;
        }

        RequestConfig.Builder requestBuilder = RequestConfig.custom()
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT);
        CredentialsProvider provider = new BasicCredentialsProvider();

        String userPass = PasswordManager.getPassword(CCApplication.getAppContext(), hostUrl);
        if (userPass != null)
        {
            String username = HttpConnection.getUsernameFromPasswordEntry(userPass);
            String password = HttpConnection.getPasswordFromPasswordEntry(userPass);
            // Credentials are set only when both parts are non-empty; they apply to this host on
            // any port.
            if (username.length() > 0 && password.length() > 0)
            {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
                AuthScope scope = new AuthScope(hostName, AuthScope.ANY_PORT);
                provider.setCredentials(scope, creds);
            }
        }
        instance.cm = new PoolingHttpClientConnectionManager();
        // At most 5 connections in total and 5 per route, so with a single server all 5 can go to
        // it.
        instance.cm.setMaxTotal(5);
        instance.cm.setDefaultMaxPerRoute(5);

        instance.client = HttpClientBuilder.create()
                .setDefaultCredentialsProvider(provider)
                .setConnectionManager(instance.cm)
                .setDefaultRequestConfig(requestBuilder.build())
                .build();

    }

    static void createClientIfNeeded(String hostUrl)
    {
        // create a client connection for the server you're about to talk to.
        if (instance == null || instance.client == null)
        {
            Data.l(10, "ContentServer: creating connection to %s",
                                            hostUrl);
            createInstance(hostUrl);
        }
    }

    static void shutdown()
    {
        if (instance.client != null)
        {
            HttpClientUtils.closeQuietly(instance.client);
            instance.cm.shutdown();
            instance.client = null;
            instance.cm = null;
        }
    }

    public static CloseableHttpClient getClient()
    {
        return instance.client;
    }

}
