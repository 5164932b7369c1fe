/*
 * Describes one HTTP call built through BaseBuilder and runs it synchronously. request() picks
 * GET, PUT, DELETE, multipart upload or POST from the method and from whether files or a body
 * object were given. It fetches the raw JSON string through THttpRequestFactory and hands it to
 * parse(). parse() maps that JSON to an HttpResult of the builder's result type, with a separate
 * path when the data type is String. Builder setters only fill fields; build() checks url, method
 * and result type before the constructor copies them over.
 */
package com.peldelia.manage.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.RequestParameter;
import com.zaldeto.httprequest.TType;
import com.zaldeto.httprequest.UploadFile;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpRequest<T> {
    protected static final String TAG = BaseHttpRequest.class.getSimpleName();
    protected HttpMethod mHttpMethod;
    protected RequestParameter mParams;
    protected String mUrl;
    protected TType<HttpResult<T>> mResultType;
    protected boolean mCacheEnable = true;
    protected Object mObject = null;
    protected UploadFile[] files;

    protected BaseHttpRequest(BaseBuilder<T> builder) {
        mHttpMethod = builder.mHttpMethod;
        mParams = builder.mParams;
        mUrl = builder.mUrl;
        files=builder.files;
        // Media URLs get type=IMAGE appended with '&', so the URL is expected to already carry a
        // query string. For example, .../v1/media?id=1 becomes .../v1/media?id=1&type=IMAGE.
        if (mUrl.contains("v1/media")) {
            mUrl = mUrl + "&type=IMAGE";
        }
        mResultType = builder.mResultType;
        mCacheEnable = builder.mCacheEnable;
        mObject = builder.mObject;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public TType getResultType() {
        return mResultType;
    }


    public HttpResult request() {
        String json = null;
        // GET, PUT and DELETE send only mParams and ignore files and mObject. Any other method
        // sends a body-object POST whenever mObject is set. Without an object, it uploads when the
        // method is POST and files are set, and otherwise makes a form POST.
        if (getHttpMethod() == HttpMethod.GET) {
            json = THttpRequestFactory.create().get(new TType<String>() {
            }, getUrl(), mParams);
        } else if (getHttpMethod() == HttpMethod.PUT) {
            json = THttpRequestFactory.create().put(new TType<String>() {
            }, getUrl(), mParams);
        } else if (getHttpMethod() == HttpMethod.DELETE) {
            json = THttpRequestFactory.create().delete(new TType<String>() {
            }, getUrl(), mParams);
        } else if (mObject == null) {
            if (getHttpMethod() == HttpMethod.POST && files != null) {
                // Upload passes null parameters, so key/value pairs added with addParam are not
                // sent with the files.
                json = THttpRequestFactory.create().upload(new TType<String>() {
                }, getUrl(), null, files);
                Log.d(TAG, "updateAiVideo: " + files);
            } else {
                json = THttpRequestFactory.create().post(new TType<String>() {
                }, getUrl(), mParams);
            }
        } else {
            // The object overload is reached through a cast to TOkHttpRequestImpl, so the factory
            // must return that type here or the cast throws ClassCastException.
            json = ((TOkHttpRequestImpl) THttpRequestFactory.create()).post(new TType<String>() {
            }, getUrl(), mObject);
        }


        return parse(json);
    }

    protected HttpResult<T> parse(String json) {
        HttpResult result;
        // isString is true only when the declared type is parameterized and its first type
        // argument is String, as with TType<HttpResult<String>>.
        Type type = mResultType.getTType();
        boolean isString = false;
        if (type instanceof ParameterizedType) {
            Type argType = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argType != null && argType.equals(String.class)) {
                isString = true;
            }
        }
        Gson gson = new Gson();
        if (isString) {
            //String不建议用Gson解析，data没有引号的情况下，会为null
            if (mUrl.contains("v1/penApp/power/flag")){
                result = gson.fromJson(json, new TType<HttpResult<String >>() {
                }.getTType());

            }else {
                result = gson.fromJson(json, new TType<HttpResult<Void >>() {
                }.getTType());
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                result.setData(jsonObject.optString("data"));
            } catch (JSONException e) {
                // A malformed body becomes an unchecked RuntimeException that propagates to the
                // caller of request().
                throw new RuntimeException("数据解析错误");
            }
        } else {
            // Non-String result types are mapped entirely by Gson to the builder's result type.
            result = gson.fromJson(json, mResultType.getTType());
        }
        return result;
    }
    public static class BaseBuilder<T> {
        protected HttpMethod mHttpMethod;
        /**
         * Starts as an empty RequestParameter, so addParam works with no setup.
         */
        protected RequestParameter mParams = new RequestParameter();
        protected String mUrl;
        protected TType<HttpResult<T>> mResultType;
        protected boolean mCacheEnable = true;
        protected Object mObject = null;
        protected UploadFile[] files;


        public BaseBuilder setHttpMethod(HttpMethod httpMethod) {
            mHttpMethod = httpMethod;
            return this;
        }

        public BaseBuilder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public BaseBuilder addParam(String key, String value) {
            mParams.addParameter(key, value);
            return this;
        }

        public BaseBuilder addUploadFile(UploadFile[] files){
            this.files=files;
            return this;
        }

        /**
         * Once this is non-null, request() sends a body-object POST for any method other than GET,
         * PUT or DELETE, in place of form params or files.
         */
        public BaseBuilder addParam(Object mObject) {
            this.mObject = mObject;
            return this;
        }

        public BaseBuilder addParamObject(Object ob) {
            // Flattens the top-level fields of ob into string params through a JSON round trip.
            // Nested objects or arrays are added as their Java toString text, not as JSON. ob must
            // be non-null: null serializes to "null", which parses back to a null map.
            Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

            // Numbers are read back as written, so an int 3 is sent as "3".
            Map<Object, Object> map = gson.fromJson(
                    gson.toJson(ob),
                    Map.class
            );
            for (Map.Entry<Object, Object> connectorEntry : map.entrySet()) {
                mParams.addParameter(connectorEntry.getKey().toString(), connectorEntry.getValue().toString());
            }
            return this;
        }

        public BaseBuilder setResultType(TType<HttpResult<T>> resultType) {
            mResultType = resultType;
            return this;
        }

        public BaseBuilder setCacheEnable(boolean cacheEnable) {
            mCacheEnable = cacheEnable;
            return this;
        }

        /**
         * Throws IllegalArgumentException for an empty url, a null method or a null result type.
         * Params, files and the body object are optional.
         */
        public BaseHttpRequest<T> build() {
            checkStringNotEmpty(mUrl, "url cannot be empty!");
            checkNotNull(mHttpMethod, "HttpMethod cannot be null!");
            checkNotNull(mResultType, "ResultType cannot be null!");
            return new BaseHttpRequest<>(this);
        }

        protected static void checkStringNotEmpty(String str, String failureMessage) {
            if (TextUtils.isEmpty(str)) {
                throw new IllegalArgumentException(failureMessage);
            }
        }

        protected static void checkNotNull(Object obj, String failureMessage) {
            if (obj == null) {
                throw new IllegalArgumentException(failureMessage);
            }
        }
    }
}
