/*
 * Runs requests through the supplied HttpClient and returns the response body decoded as UTF-8;
 * executeGet only wraps a URL in a GET and hands it to execute.
 */
package org.belroto.wikipedia.v2.utils;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class HttpRemoteExecutor {
	private final HttpClient mHttpClient;
	
	public HttpRemoteExecutor(HttpClient httpClient) {
		mHttpClient = httpClient;
	}

	public String executeGet(String url) {
		HttpGet httpGet = new HttpGet(url);
		return execute(httpGet);
	}

	public String execute(HttpUriRequest request) {
		HttpResponse resp = null;
		try {
			resp = mHttpClient.execute(request);
			int status = resp.getStatusLine().getStatusCode();
			// Any status other than 200 is logged and thrown as an unchecked exception, so no body
			// from a failed response is returned.
			if (status != HttpStatus.SC_OK) {
				Log.e("execute", "Unexpected server response " + resp.getStatusLine() + " for "
						+ request.getRequestLine());
				throw new RuntimeException("Unexpected server response " + resp.getStatusLine() + " for "
						+ request.getRequestLine());
			}

			return EntityUtils.toString(resp.getEntity(), "utf-8");
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, which is why execute declares no checked
			// exceptions.
			throw new RuntimeException(e);
		} finally {
			// Runs after both success and failure to release the entity's content; an error here
			// is only logged, so it cannot replace the result or the original exception.
			if (resp != null && resp.getEntity() != null) {
				try {
					resp.getEntity().consumeContent();
				} catch (IOException e) {
					Log.e("consumeContent", "error", e);
				}
			}
		}
	}
}
