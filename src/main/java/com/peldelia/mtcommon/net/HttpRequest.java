/*
 * Wraps BaseHttpRequest with a Builder whose setters return Builder, and runs requests through the
 * parent, rethrowing HttpException unchanged.
 */
package com.peldelia.mtcommon.net;

import com.zaldeto.httprequest.HttpException;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.TType;

/**
 * Extends the raw BaseHttpRequest, so request() returns a raw HttpResult and T is not checked
 * against the parent.
 */
public class HttpRequest<T> extends BaseHttpRequest{

    protected HttpRequest(Builder builder) {
        super(builder);
    }

    /**
     * 同步请求并返回结果
     */
    @Override
    public  HttpResult  request() {
        try {
            return super.request();
        }catch (HttpException e){

            // 读取状态码，结果未使用
            e.getHttpStatusCode() ;
            throw  e;

        }
    }
    /**
     * Only these setters return Builder; addUploadFile, addParam(Object) and addParamObject are
     * inherited and return BaseBuilder, so a chain loses this type after them.
     */
    public static class Builder<T> extends BaseHttpRequest.BaseBuilder<T> {

        public Builder setHttpMethod(HttpMethod httpMethod) {
            this.mHttpMethod = httpMethod;
            return this;
        }

        public Builder setUrl(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder addParam(String key, String value) {
            this.mParams.addParameter(key, value);
            return this;
        }

        public Builder setResultType(TType<HttpResult<T>> resultType) {
            this.mResultType = resultType;
            return this;
        }

        public Builder setCacheEnable(boolean cacheEnable) {
            this.mCacheEnable = cacheEnable;
            return this;
        }

        /**
         * Same checks as the parent build, but yields an HttpRequest.
         */
        public HttpRequest<T> build() {
            checkStringNotEmpty(mUrl, "url cannot be empty!");
            checkNotNull(mHttpMethod, "HttpMethod cannot be null!");
            checkNotNull(mResultType, "ResultType cannot be null!");
            return new HttpRequest<T>(this);
        }
    }

}
