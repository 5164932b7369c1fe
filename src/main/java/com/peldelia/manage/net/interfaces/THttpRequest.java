/*
 * Contract for an HTTP client offering GET, POST, PUT, DELETE, upload, download and stream reads.
 * Most verbs come in a blocking form that returns the body as a String or decoded into the type a
 * TType names. POST, GET, upload and download also have a form that returns nothing and reports to
 * an HttpCallback. Parameters come as a Map or a RequestParameter; the deprecated Map overloads of
 * post and get have RequestParameter counterparts.
 */
package com.peldelia.manage.net.interfaces;

import com.zaldeto.httprequest.HttpCallback;
import com.zaldeto.httprequest.RequestParameter;
import com.zaldeto.httprequest.StreamCallback;
import com.zaldeto.httprequest.TType;
import com.zaldeto.httprequest.UploadFile;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface THttpRequest {

	/**
	 * Deprecated; the RequestParameter overload below covers the same typed blocking POST.
	 */
	@Deprecated
	public <T> T post(TType<T> type, String url, Map<String, String> params);

	public String post(String url, Map<String, String> params);
	/**
	 * Sends the given bytes as the request body instead of form parameters.
	 */
	public <T> T post(TType<T> type, String url, byte[] body);
	
	public <T>void post(String url, byte[] body, HttpCallback<T> callback);
	
	@Deprecated
	public <T>void post(String url, Map<String, String> params, HttpCallback<T> callback);
	
	public <T> void post(String url, RequestParameter params, HttpCallback<T> callback);
	/**
	 * Blocking POST whose response is decoded into the type named by the TType.
	 */
	public <T> T post(TType<T> type,String url,RequestParameter params);

	@Deprecated
	public <T> T get(TType<T> type, String url, Map<String, String> params);
	
	public <T> void get(String url, RequestParameter params, HttpCallback<T> callback);

	public String get(String url, Map<String, String> params);
	
	/**
	 * Same as the two-argument get, with a flag controlling whether a cached response may be used.
	 */
	public String get(String url, Map<String, String> params, boolean useCache);

	@Deprecated
	public <T>void get(String url, Map<String, String> params, HttpCallback<T> callback);

	public <T> T get(TType<T> type, String url, RequestParameter params);
	
	/**
	 * PUT takes its parameters as a plain list of strings, not as name-value pairs.
	 */
	public <T> T put(TType<T> type, String url, List<String> params);

	public <T> T delete(TType<T> type, String url, RequestParameter params);
	public String delete(String url, Map<String, String> params);

	/**
	 * Sends form parameters and the given files in one request; the String form returns the raw
	 * body.
	 */
	public <T> T upload(final TType<T> type, final String url,final Map<String, String> params, final UploadFile[] uploadFiles);
	public String upload(final String url,final Map<String, String> params, final UploadFile[] uploadFiles);
	public <T> void upload(final String url,final Map<String, String> params, final UploadFile[] uploadFiles, final HttpCallback<T> callback);

	/**
	 * Saves the response to the given path; append chooses whether to extend an existing file or
	 * overwrite it.
	 */
	public String download(String url, String path, boolean append);
	public void download(final String url, final String path, final boolean append, final HttpCallback<String> callback);
	
	/**
	 * Exposes the response as an InputStream instead of a decoded value.
	 */
	public InputStream getStream(String url, Map<String, String> params);
	
	public void getStream(String url, Map<String, String> params, StreamCallback callback);
	
	/**
	 * 设置是否https请求时是否需要校验
	 * 
	 * @param needVerif
	 *            true 需要校验; false 不校验
	 */
	public void setSslVerification(boolean needVerif);
}
