/*
 * Callback for HTTP results with the current activity: success, failure message, thrown exception
 * and two raw response forms.
 */
package com.peldelia.manage.net.interfaces;

import androidx.appcompat.app.AppCompatActivity;

public interface HttpUiCallBack<T> {
	/**
	 * Http请求成功
	 */
	public void onSuccess(AppCompatActivity activity,T result);

	/**
	 * HTTP请求失败
	 */
	public void onFailure(AppCompatActivity activity, String errorMessage);
  /**
   * 请求异常
   */
	void onException(AppCompatActivity activity,Throwable throwable);
	/**
	 * Page-aware form carrying the current and total page numbers along with the data code.
	 */
	void onResponse(int dataCode, int curPageNo, int totalPageNo, String message, T data);
	/**
	 * Form carrying the HTTP status as well as the server's data code.
	 */
	void onResponse(int httpStatus, int dataCode,String message,T data);

}
