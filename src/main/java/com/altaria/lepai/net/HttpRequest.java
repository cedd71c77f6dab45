/*
 * Sends one blocking HTTP GET or POST with Apache HttpClient and returns the response body as a
 * string, or null on any failure. send builds the request from method, "get" or "post", and
 * applies 5-second connect and read timeouts. It runs the request on a new client and shuts that
 * client's connections down in finally. sendGetRequest and sendPostRequest only fix the method,
 * and POST bodies come from postParamsFormat, which splits a query-style string into form fields.
 */
package com.altaria.lepai.net;

import com.altaria.lepai.logger.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
    private static Logger logger = Logger.getLogger(HttpRequest.class
			    .getName());

    public static String send(String urlRequest, String params,
		    String method) {
    String strResult = null;
  //设置初始超时的时间
    HttpParams httpParameters = new BasicHttpParams();
    // Set the timeout in milliseconds until a connection is established.
    int timeoutConnection = 5000;
    HttpConnectionParams.setConnectionTimeout(httpParameters,
		            timeoutConnection);
    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    int timeoutSocket = 5000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    HttpClient httpClient = null;

    // request
    HttpRequestBase request = null;
    // Method names are compared case-sensitively. Any other value leaves request null, so execute
    // fails inside the try and the caller gets null.
    if ("post".equals(method)) {
		request = new HttpPost(urlRequest);

		List<NameValuePair> formedParams = null;
		formedParams = postParamsFormat(params);
		try {
		    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(
			                    formedParams, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		    // Returns before the try, so no client has been created and there is nothing to shut
		    // down.
		    return null;
		}
    } else if ("get".equals(method)) {
		if (params == null) {
		    request = new HttpGet(urlRequest);
		} else {
		    // For GET the params string is appended as given, so it must already be URL-encoded;
		    // for POST, UrlEncodedFormEntity encodes the fields instead.
		    request = new HttpGet(urlRequest + "?" + params);

		}
    }
    logger.debug("urlRequest=" + urlRequest + "?" + params);
    try {
		httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = httpClient.execute(request);
		logger.info("Http Status=" + httpResponse.getStatusLine().toString());
		// Only status 200 yields a body. Any other status aborts the request and throws into the
		// catch blocks below, which swallow every error, so strResult stays null.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
		    strResult = EntityUtils.toString(httpResponse.getEntity());
		} else {
		    request.abort();
		    throw new Exception("Error Response"
			                    + httpResponse.getStatusLine());
		}
    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    } catch (Exception e) {
    } finally {
    	logger.debug("result=" + strResult);
    	httpClient.getConnectionManager().shutdown();
    }
    return strResult;
	}

	public static String sendGetRequest(String urlRequest, String params) {
		return send(urlRequest, params, "get");
	}

	public static String sendGetRequest(String urlRequest) {
		return sendGetRequest(urlRequest, null);
	}

	public static String sendPostRequest(String urlRequest, String params) {
		return send(urlRequest, params, "post");
	}

	// post parameters must be format
	private static List<NameValuePair> postParamsFormat(String str) {

		// Splits on '&' and then on the first '=' only, so "a=1&b=x=y&c" gives (a,1), (b,x=y) and
		// (c,""). Parts are not decoded, so already encoded input is encoded again by the form
		// entity. Null input gives an empty list.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (str == null) {
			return list;
		}
		String[] pairs = str.split("&");
		for (String pair : pairs) {
			String[] nameValue = pair.split("=", 2);
			list.add(new BasicNameValuePair(nameValue[0], nameValue.length > 1 ? nameValue[1] : ""));
		}
		return list;
	}
}
