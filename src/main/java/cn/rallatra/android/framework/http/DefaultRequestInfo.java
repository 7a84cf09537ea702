/*
 * Mutable RequestInfo whose setters store the URL, method, headers and entity, and whose getters
 * return the same references unchanged.
 */
package cn.rallatra.android.framework.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class DefaultRequestInfo implements RequestInfo
{
	private String url;
	private String method;
	/**
	 * The array reference is stored as passed, so later changes the caller makes to that array
	 * show through getHeaders.
	 */
	private Header[] headers;
	private HttpEntity entity;
	
	@Override
	public final String getUrl()
	{
		return url;
	}
	public final void setUrl(String url)
	{
		this.url = url;
	}
	
	public final void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}
	
	public final void setHeaders(Header[] headers)
	{
		this.headers = headers;
	}

	@Override
	public final String getMethod()
	{
		return method;
	}

	public final void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public final Header[] getHeaders()
	{
		return headers;
	}

	@Override
	public final HttpEntity getEntity()
	{
		return entity;
	}
	
}
