/*
 * Outcome of one executeRequest call: the inherited code (1 for success, negative for an error),
 * the HTTP status, the raw response, and the request info, which is set only during the callback.
 */
package cn.rallatra.android.framework.http;

import cn.rallatra.base.Payload;

import org.apache.http.HttpResponse;

public final class HttpResult extends Payload {

	/**
	 * Set only on success. After a failure it keeps its earlier value, which is 0 for a new
	 * object.
	 */
	private int statusCode;

	private HttpResponse response;
	private RequestInfo requestInfo;

	public final int getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public final void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public final void setResponse(HttpResponse response) {
		this.response = response;
	}

	public final HttpResponse getResponse() {
		return response;
	}

	public final RequestInfo getRequestInfo() {
		return requestInfo;
	}
}
