/*
 * Builds and runs Apache HttpClient requests described by a RequestInfo, and reports the outcome
 * through an HttpResult and an optional ResultCallback. The steps go in order: createRequest maps
 * the method name to a request object, prepareRequest copies headers and body onto it, and
 * executeRequest runs it and builds a client from the shared timeouts when none is given. A
 * per-thread id issued by nextRequestId tags log lines, and it must be set on the same thread
 * before the other calls for the id to appear. Timeouts, user agent and default headers are static
 * and shared by all callers.
 */
package cn.rallatra.android.framework.http;

import cn.rallatra.android.DebugConfig;
import cn.soldalix.groups.util.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpConnector
{
	/**
	 * Connect timeout in milliseconds (12 * 1000 = 12 s). createClient reads it each time, so a
	 * change affects only clients built afterwards.
	 */
	public static int connectTimeout = 12 * 1000;

	/**
	 * Read timeout in milliseconds (30 s), which createClient applies as the socket timeout.
	 */
	public static int socketTimeout = 30 * 1000;

	public static int longTimeout = 75 * 1000;

	private static final String tag = "HttpConnector";
	/**
	 * prepareRequest adds defaultHeaders only when this flag is true and the list is non-empty.
	 */
	private static boolean useDefaultHeaders = false;
	/**
	 * When null, createClient leaves the client's own default user agent in place.
	 */
	private static String userAgent = null;

	private static final ArrayList<Header> defaultHeaders = new ArrayList<Header>();

	/**
	 * One counter for the whole process: ids start at 1 and go up by one on each nextRequestId
	 * call, on any thread.
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger();

	/**
	 * Holds the last id issued on each thread. It is null on a thread that never called
	 * nextRequestId, and the log calls then use their formats without an id.
	 */
	private static final ThreadLocal<Integer> requestIds = new ThreadLocal<Integer>();

	/**
	 * Successive calls return 1, 2 and so on, and each call also makes the new value the current
	 * thread's id until its next call.
	 */
	public static final Integer nextRequestId()
	{
		Integer requestId = requestCounter.incrementAndGet();
		requestIds.set(requestId);
		return requestId;
	}

	/**
	 * Compares the method case-insensitively with the seven standard names, so "post" yields an
	 * HttpPost. Any other value, null included, throws IllegalArgumentException.
	 */
	public static final HttpUriRequest createRequest(String url, String method)
	{
		HttpUriRequest httpRequest = null;
		if (HttpGet.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpGet httpGet = new HttpGet(url);
			httpRequest = httpGet;
		}
		else if (HttpPost.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpPost httpPost = new HttpPost(url);
			httpRequest = httpPost;
		}
		else if (HttpPut.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpPut httpPut = new HttpPut(url);
			httpRequest = httpPut;
		}
		else if (HttpDelete.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpDelete httpDelete = new HttpDelete(url);
			httpRequest = httpDelete;
		}
		else if (HttpHead.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpHead httpHead = new HttpHead(url);
			httpRequest = httpHead;
		}
		else if (HttpTrace.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpTrace httpTrace = new HttpTrace(url);
			httpRequest = httpTrace;
		}
		else if (HttpOptions.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpOptions httpOptions = new HttpOptions(url);
			httpRequest = httpOptions;
		}
		else
		{
			throw new IllegalArgumentException("Method unsupported!");
		}

		return httpRequest;
	}

	public static final void prepareRequest(RequestInfo requestInfo,
			HttpUriRequest httpRequest)
	{
		// setHeaders replaces any headers already on the request. Accept is added afterwards, so
		// if the caller supplied an Accept header, a second one is appended.
		Header[] headers = requestInfo.getHeaders();
		if (headers != null)
		{
			httpRequest.setHeaders(headers);
		}

		httpRequest.addHeader("Accept", "*/*");

		String method = requestInfo.getMethod();
		// Only POST and PUT get a body. For those methods httpRequest must be entity-enclosing, as
		// createRequest's HttpPost and HttpPut are, or the cast below fails.
		if (HttpPost.METHOD_NAME.equalsIgnoreCase(method)
				|| HttpPut.METHOD_NAME.equalsIgnoreCase(method))
		{
			HttpEntity entity = requestInfo.getEntity();
			if (entity != null)
			{
				HttpEntityEnclosingRequestBase httpEntityRequest = (HttpEntityEnclosingRequestBase) httpRequest;
				httpEntityRequest.setEntity(entity);

				// The body is logged only in debug mode and only for a StringEntity, which can be
				// read again. An IOException while reading it is ignored.
				if (DebugConfig.isEnabled() && entity instanceof StringEntity)
				{
					try
					{
						Integer requestId = requestIds.get();
						if (requestId != null)
						{
							Logger.debug(
									tag,
									String.format(
											"Request body(%d):\n\t%s",
											requestId,
											EntityUtils.toString(entity,
													"UTF-8")));
						}
						else
						{
							Logger.debug(
									tag,
									String.format("Request body:\n\t%s",
											EntityUtils.toString(entity,
													"UTF-8")));
						}
					}
					catch (IOException e)
					{
						// Ignored
					}
				}
			}
		}

		// Default headers come last, after the caller's headers and Accept, so they are appended
		// next to same-named headers rather than replacing them.
		if (useDefaultHeaders && !defaultHeaders.isEmpty())
		{
			for (Header header : defaultHeaders)
			{
				httpRequest.addHeader(header);
			}
		}

	}

	// Result codes: 1 success, -1 network error, -3 connect timeout,
	// -4 socket timeout, -5 socket or IO error
	public static final void executeRequest(final HttpClient httpClient,
			final RequestInfo requestInfo, final HttpUriRequest httpRequest,
			HttpResult httpResult, ResultCallback callback, boolean enableRetry)
	{
		String url;
		Integer requestId;
		HttpClient client = httpClient;
		boolean enableRetryConnect = enableRetry;

		// The loop runs at most twice. Every retry path clears enableRetryConnect before its
		// continue, so a second pass ends in break or return. With enableRetry false there is
		// exactly one pass, and the same httpRequest is reused on a retry.
		do
		{
			url = requestInfo.getUrl();
			requestId = requestIds.get();

			try
			{
				// A client is built only when none was passed in; one built on the first pass is
				// reused on the retry.
				if (client == null)
					client = HttpConnector.createClient();

				HttpResponse response = client.execute(httpRequest);

				// Any HTTP status counts as success code 1. For example, a 404 gives code 1 with
				// statusCode 404, and a missing response or status line leaves statusCode at -1.
				int statusCode = -1;
				if (response != null)
				{
					StatusLine statusLine = response.getStatusLine();
					if (statusLine != null)
					{
						statusCode = statusLine.getStatusCode();
					}
				}

				if (requestId != null)
				{
					Logger.info(tag, String.format("Response-Code(%d): %d, URI: %s", requestId, statusCode, url));
				}
				else
				{
					Logger.info(tag, String.format("Response-Code: %d, URI: %s", statusCode, url));
				}
				
				httpResult.setCode(1);
				httpResult.setStatusCode(statusCode);
				httpResult.setResponse(response);
			}
			catch (ConnectException e)
			{
				if (requestId != null)
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s(%d)", url, requestId), e);
				}
				else
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s", url), e);
				}

				String msg = e.getMessage();
				// Retries once, and only on a refused connection with retry still enabled;
				// otherwise the code is -1.
				if (msg != null && msg.contains("refused") && enableRetryConnect)
				{
					enableRetryConnect = false;
					continue;
				}
				else
				{
					httpResult.setCode(-1);
				}
			}
			catch (ConnectTimeoutException e)
			{
				if (requestId != null)
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s(%d)", url, requestId), e);
				}
				else
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s", url), e);
				}

				// A connect timeout is retried once when enabled; a second timeout sets -3.
				if (enableRetryConnect)
				{
					enableRetryConnect = false;
					continue;
				}

				httpResult.setCode(-3);
			}
			catch (SocketTimeoutException e)
			{
				if (requestId != null)
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s(%d)", url, requestId), e);
				}
				else
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s", url), e);
				}
				// Read timeouts are not retried.
				httpResult.setCode(-4);

			}
			catch (SocketException e)
			{
				if (requestId != null)
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s(%d)", url, requestId), e);
				}
				else
				{
					Logger.error("HttpConnectErr", String.format("Execute http request error, URI: %s", url), e);
				}

				// ConnectException is a SocketException subclass but is caught above, so only
				// other socket errors get here.
				String msg = e.getMessage();
				if (msg != null)
				{
					// An unreachable network calls back with -1 and returns at once, skipping the
					// shared callback below. A reset connection or no route to host retries once
					// when enabled, then falls through to -5.
					if (msg.contains("unreachable"))
					{
						// Calls the callback with -1, then returns.
						httpResult.setCode(-1);
						if (callback != null)
						{
							httpResult.setRequestInfo(requestInfo);
							callback.onResult(httpResult);
							httpResult.setRequestInfo(null);
						}
						return;
					}
					else if(msg.contains("Connection reset by peer"))
					{
						if (enableRetryConnect)
						{
							enableRetryConnect = false;
							continue;
						}
					}
					else if (msg.contains("No route to host")
							&& enableRetryConnect)
					{
						enableRetryConnect = false;
						continue;
					}
				}

				httpResult.setCode(-5);
			}
			catch (IOException e)
			{
				if (requestId != null)
				{
					Logger.error("HttpConnectErr", String.format("Execute http request IO error, URI: %s(%d)", url, requestId), e);
				}
				else
				{
					Logger.error("HttpConnectErr", String.format("Execute http request IO error, URI: %s", url), e);
				}

				// Any other IOException gives -5 with no retry.
				httpResult.setCode(-5);
			}

			// The RequestInfo is attached only while onResult runs and cleared right after, so the
			// result holds it only during the callback.
			if (callback != null)
			{
				httpResult.setRequestInfo(requestInfo);
				callback.onResult(httpResult);
				httpResult.setRequestInfo(null);
			}

			break;

		} while (true);
	}
	
	/**
	 * Returns the id the calling thread last got from nextRequestId, or null if that thread never
	 * called it.
	 */
	public static final Integer currentRequestId()
	{
		return requestIds.get();
	}

	/**
	 * Builds a new client on every call, using the static fields as they are at that moment. With
	 * the default values that gives a 12000 ms connect timeout and a 30000 ms socket timeout.
	 */
	public static final HttpClient createClient()
	{
		int conTimeout = HttpConnector.connectTimeout;
		int socTimeout = HttpConnector.socketTimeout;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socTimeout);
		if (HttpConnector.userAgent != null)
		{
			HttpProtocolParams.setUserAgent(httpParams, HttpConnector.userAgent);
		}

		return httpClient;
	}
}
