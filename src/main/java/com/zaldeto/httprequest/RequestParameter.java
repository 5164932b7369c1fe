package com.zaldeto.httprequest;

import java.util.ArrayList;

/**
 * 请求参数，参数必须为偶数对项，如 ( key1, value1, key2, value2).
 */
public class RequestParameter extends ArrayList<String> {

	/**
	 * 向请求参数集中添加一个请求参数
	 *
	 * @param key
	 *            参数名称
	 * @param value
	 *            参数值
	 */
	public void addParameter(String key, String value) {
		// Key and value are added as adjacent entries, which keeps the list length even.
		add(key);
		add(value);
	}
}
