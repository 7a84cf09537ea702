/*
 * Read-only description of a request that HttpConnector turns into an HTTP call.
 */
package cn.rallatra.android.framework.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public interface RequestInfo
{
	public String getUrl();

	public String getMethod();

	public Header[] getHeaders();

	public HttpEntity getEntity();
}
