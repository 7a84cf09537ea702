package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from Android: Apache's
 * DefaultHttpClient with the given user agent and Android's 60 s connect and read timeouts, on a
 * thread-safe pool of connections, as Volley's network threads share it.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    private static final int TIMEOUT_MILLIS = 60 * 1000;

    private AndroidHttpClient(String userAgent) {
        super(new PoolingClientConnectionManager());
        HttpParams params = getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        HttpProtocolParams.setUserAgent(params, userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }
}
