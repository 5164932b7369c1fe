package com.zaldeto.httprequest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 通过实现此抽象类，可以在执行开析请求后获得Json格式的服务返回对象
 */
abstract public class TType<T> {
	/**
	 * Reads T from the direct generic superclass. It only works for a subclass that fixes T, such
	 * as new TType<Foo>(){}. Otherwise the cast to ParameterizedType fails.
	 */
	public final Type getTType() {
		Type superType  = this.getClass().getGenericSuperclass();
		Type[] actualTypeArguments = ((ParameterizedType) superType).getActualTypeArguments();
		return actualTypeArguments[0];
	}
}
