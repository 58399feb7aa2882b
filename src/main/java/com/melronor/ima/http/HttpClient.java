/*
 * Sends form-encoded HTTP requests by two separate routes and returns a Response, null, or an
 * HttpException. get, getLogout and the httpRequest overloads use one Apache DefaultHttpClient,
 * built in the constructor with 60-second timeouts and shared by every call on this instance. post
 * and the httpPost overloads open a new HttpURLConnection for each call, with timeouts of about 15
 * seconds. Both routes log the URL first and encode the name/value pairs in UTF-8. User and
 * territory fields are only stored and read through setters and getters.
 */
package com.melronor.ima.http;

import com.melronor.ima.util.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpClient {

	/**
	 * Created once by prepareHttpClient and reused by every httpRequest call; the httpPost route
	 * never touches it.
	 */
	private DefaultHttpClient mClient;

	private static final int CONNECTION_TIMEOUT_MS = 60 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

	public static final int RETRIEVE_LIMIT = 20;
	public static final int RETRIED_TIME = 3;
	
	/**
	 * Only mTerritoryName has an initializer here, so the other four fields stay null until a
	 * setter runs.
	 */
	private String mUserId,mUserName,mPassword,mTerritoryId,mTerritoryName="";
	/**
	 * Static, so setCredentials on any instance turns this on for every HttpClient in the process.
	 */
	private static boolean isAuthenticationEnabled;
	
	private String TAG = "HttpClient";
	private JSONObject jObj;
	private String json;
	private BasicHttpContext localcontext;

	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {

			if (executionCount >= RETRIED_TIME) {
				// Do not retry if over max retry count
				return false;
			}

			if (exception instanceof NoHttpResponseException) {
				return true;
			}

			if ((exception instanceof SSLHandshakeException)) {
				// SSL handshake exception
				return false;
			}

			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			boolean entityEnclosing = (request instanceof HttpEntityEnclosingRequest);
			if (!entityEnclosing) {
				// Retry if the request is considered idempotent
				return true;
			}

			return false;
		}

	};

	public HttpClient() {
		prepareHttpClient();
	}

	private void prepareHttpClient() {
		// set timeout for connection and data transmission
		BasicHttpParams params = new BasicHttpParams();
		// These 60-second limits apply only to mClient; connections opened by httpPost set their
		// own shorter timeouts.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		mClient = new DefaultHttpClient(params);
	}

	public String getmUserId() {
		return mUserId;
	}

	public void setmUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	/**
	 * Stores the user name and password and also sets the class-wide authentication flag.
	 */
	public void setCredentials(String username, String password) {
		this.mUserName = username;
		this.mPassword = password;
		isAuthenticationEnabled = true;
	}
	
	/**
	 * Sets both territory fields in one call; the result is the same as calling setmTerritoryId
	 * and setmTerritoryName.
	 */
	public void setTodaySetting(String territoryId, String territoryName) {
		this.mTerritoryId = territoryId;
		this.mTerritoryName = territoryName;
	}
	public String getmTerritoryId() {
		return mTerritoryId;
	}

	public void setmTerritoryId(String mTerritoryId) {
		this.mTerritoryId = mTerritoryId;
	}

	public String getmTerritoryName() {
		return mTerritoryName;
	}

	public void setmTerritoryName(String mTerritoryName) {
		this.mTerritoryName = mTerritoryName;
	}
	
	public Response get(String httpUrl,ArrayList<NameValuePair> filePostParams,boolean isLoginCall) throws HttpException{
		return httpRequest(httpUrl, filePostParams, isLoginCall,"GET");
	}
	
	public Response post(String httpUrl,ArrayList<NameValuePair> filePostParams,boolean isLoginCall) throws HttpException{
		return httpPost(httpUrl, filePostParams, isLoginCall,"POST");
	}
	
	/**
	 * Same as get with isLoginCall forced to true.
	 */
	public Response getLogout(String httpUrl,ArrayList<NameValuePair> filePostParams) throws HttpException{
		return httpRequest(httpUrl, filePostParams, true,"GET");
	}
	
	public Response httpRequest(String httpUrl,
			ArrayList<NameValuePair> filePostParams, boolean isLoginCall,String httpCallType) throws HttpException{
		return httpRequest(httpUrl, filePostParams,null, isLoginCall,httpCallType);
	}
	
	public Response httpPost(String httpUrl,
			ArrayList<NameValuePair> filePostParams, boolean isLoginCall,String httpCallType) throws HttpException{
		return httpPost(httpUrl, filePostParams,null, isLoginCall,httpCallType);
	}
	/**
	 * Builds the body by hand and writes it to a fresh connection. A body is written only when
	 * filePostParams is not null. Only a 200 status yields a Response.
	 */
	public Response httpPost(String httpUrl,
			ArrayList<NameValuePair> filePostParams,File file, boolean isLoginCall,String httpCallType) throws HttpException{
		LogUtils.v("URL",httpUrl);
		Response response = null;

		// post call
		try {
			URL url = new URL(httpUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 15 * 1000 + 1 = 15001 ms for both the read and connect limits, separate from the
			// 60-second values used by mClient.
			conn.setReadTimeout(15 * 1000 + 1);
			conn.setConnectTimeout(15 * 1000 + 1);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");

			if (filePostParams != null) {
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));

				StringBuilder result = new StringBuilder();
				boolean first = true;

				// Joins the pairs with "&" and encodes each name and value on its own. For
				// example, a="x y" and b="1&2" become "a=x+y&b=1%262".
				for (NameValuePair pair : filePostParams) {
					if (first)
						first = false;
					else
						result.append("&");
					result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode(pair.getValue(), "utf-8"));
				}
				writer.write(result.toString());
				writer.flush();
				// Closing the writer flushes and closes the underlying stream, so the body is
				// complete before getResponseCode sends the request.
				writer.close();
				os.close();
			}

			// getResponseCode performs the exchange; any status other than 200 leaves response
			// null, and the caller gets null.
			int status = conn.getResponseCode();
			if (status == HttpStatus.SC_OK) {
				InputStream iStream = conn.getInputStream();
				// The open stream is handed to Response and is not closed or disconnected here.
				response = new Response(iStream);
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException and ConnectException are caught before the general Exception,
			// so only these two become an HttpException.
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		} catch (ConnectException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		} catch (Exception e) {
			// Any other failure, such as a malformed URL or a read error, is only printed, and the
			// method returns null.
			e.printStackTrace();
		}
		return response;
	}
	/**
	 * The body is form-encoded in UTF-8, as its Content-type says. filePostParams must not be
	 * null, because UrlEncodedFormEntity needs a list. Any status code is wrapped into a Response,
	 * and only a protocol error gives null.
	 */
	public Response httpRequest(String httpUrl,
			ArrayList<NameValuePair> filePostParams,File file, boolean isLoginCall,String httpCallType) throws HttpException 
	{
		LogUtils.v("URL",httpUrl);
    	HttpPost httppost = new HttpPost(httpUrl);
    	httppost.setHeader("Accept", "application/json");
    	httppost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

		Response response = null;

    	try {
    		httppost.setEntity(new UrlEncodedFormEntity(filePostParams, "UTF-8"));
    		// Runs on the shared mClient with its 60-second limits; the whole HttpResponse is
    		// wrapped, not just its body stream as in httpPost.
    		org.apache.http.HttpResponse responseHttp =  mClient.execute(httppost);
    		LogUtils.v("println","response is " + responseHttp.toString());
			LogUtils.v("responce : ", responseHttp.toString());
			response = new Response(responseHttp);
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch must stay before
			// the IOException one or protocol errors would be rethrown too.
			LogUtils.e("Exception",e.getMessage());
		} catch (IOException e) {
			throw new HttpException(e.getMessage(), e);
		}
		return response;
	}
}
