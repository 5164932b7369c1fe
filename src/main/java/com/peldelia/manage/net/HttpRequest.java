/*
 * Subclass of BaseHttpRequest whose Builder overrides the common setters to return Builder, so a
 * chain keeps the subtype and build() gives an HttpRequest. request() delegates to the base
 * request and rethrows any HttpException unchanged.
 */
package com.peldelia.manage.net;

import com.zaldeto.httprequest.HttpException;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.TType;

public class HttpRequest<T> extends BaseHttpRequest {

    protected HttpRequest(Builder<T> builder) {
        super(builder);
    }

    @Override
    public HttpResult request() {
        HttpResult serverResult;
        try {
            serverResult = super.request();
        } catch (HttpException e) {
            e.getHttpStatusCode();
            throw e;
        }
        return serverResult;
    }

    /**
     * addUploadFile, addParam(Object) and addParamObject are inherited and return BaseBuilder, so
     * calling them mid-chain loses the Builder type. Their build() still dispatches here at
     * runtime.
     */
    public static class Builder<T> extends BaseHttpRequest.BaseBuilder<T> {

        @Override
        public Builder setHttpMethod(HttpMethod httpMethod) {
            mHttpMethod = httpMethod;
            return this;
        }

        @Override
        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        @Override
        public Builder addParam(String key, String value) {
            mParams.addParameter(key, value);
            return this;
        }

        @Override
        public Builder setResultType(TType<HttpResult<T>> resultType) {
            mResultType = resultType;
            return this;
        }

        @Override
        public Builder setCacheEnable(boolean cacheEnable) {
            mCacheEnable = cacheEnable;
            return this;
        }

        @Override
        public HttpRequest<T> build() {
            // Same checks as the base build(). The result is an HttpRequest, so request() runs the
            // override above.
            checkStringNotEmpty(mUrl, "url cannot be empty!");
            checkNotNull(mHttpMethod, "HttpMethod cannot be null!");
            checkNotNull(mResultType, "ResultType cannot be null!");
            return new HttpRequest(this);
        }
    }
}
