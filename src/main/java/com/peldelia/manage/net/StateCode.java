/*
 * Integer codes for request and decode outcomes: 0 and 2 mark success, 1, 3, 4, 5 and -1 mark
 * failures.
 */
package com.peldelia.manage.net;

public class StateCode {

	public static final int HTTP_REQUEST_SUCCESS = 0;
	public static final int HTTP_REQUEST_FAIL = 1;
	public static final int DECODE_DATA_SUCCESS = 2;
	public static final int DECODE_DATA_FAIL = 3;
	public static final int HTTP_ERROR_DATA = 4;
	public static final int HTTP_NO_DATA = 5;
	public static final int HTTP_ERROR = -1;
}
