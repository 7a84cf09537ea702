/*
 * Receives the HttpResult synchronously, on the thread that ran executeRequest.
 */
package cn.rallatra.android.framework.http;

public interface ResultCallback
{
	void onResult(HttpResult result);
}
