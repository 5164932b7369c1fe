/*
 * Describes one HTTP call built through BaseBuilder and runs it synchronously, turning the
 * response body into an HttpResult. The builder gathers method, URL, key-value parameters, upload
 * files or a body object, and the result type; build() checks URL, method and type before the
 * constructor copies them. request() picks the client call from the method and from which of files
 * or body object are set, then parse() deserializes the text with Gson according to mResultType.
 */
package com.peldelia.mtcommon.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.zaldeto.httprequest.HttpException;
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
    protected UploadFile[] files;
    protected boolean mCacheEnable = true;
    /**
     * Full result type, e.g. TType<HttpResult<User>>; parse reads its first type argument to
     * decide how data is decoded.
     */
    protected TType<HttpResult<T>> mResultType;

    /**
     * Body object; when set, requests other than GET, PUT and DELETE send it instead of mParams.
     */
    protected Object mObject = null;

    protected BaseHttpRequest(BaseBuilder<T> builder) {
        mHttpMethod = builder.mHttpMethod;
        mParams = builder.mParams;
        mUrl = builder.mUrl;
        files = builder.files;
        // Any URL containing "v1/media" gets "&type=IMAGE" appended verbatim, starting with "&"
        // rather than "?"; e.g. "…/v1/media?page=1" becomes "…/v1/media?page=1&type=IMAGE".
        if (mUrl.contains("v1/media")) { //媒体库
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


    /**
     * 同步请求并返回结果
     */
    public HttpResult request() {
        String responseString;
        try {
            // GET, PUT and DELETE always send mParams and ignore files and mObject. Any other
            // method falls through: with no body object and no POST upload it is posted with
            // mParams; a POST with files and no body object becomes an upload that drops mParams;
            // otherwise the body object is posted, which needs the factory to return a
            // TOkHttpRequestImpl or the cast throws ClassCastException.
            if (mHttpMethod == HttpMethod.GET) {
                //noinspection unchecked
                responseString = THttpRequestFactory.create().get(new TType<String>() {},
                        mUrl, mParams);
            } else if (mHttpMethod == HttpMethod.PUT) {
                //noinspection unchecked
                responseString = THttpRequestFactory.create().put(new TType<String>() {},
                        mUrl, mParams);
            } else if (mHttpMethod == HttpMethod.DELETE) {
                //noinspection unchecked
                responseString = THttpRequestFactory.create().delete(new TType<String>() {},
                        mUrl, mParams);
            }else if (mObject == null && !(mHttpMethod == HttpMethod.POST && files != null)) {
                //noinspection unchecked
                responseString = THttpRequestFactory.create().post(new TType<String>() {},
                        mUrl, mParams);

            } else if(mObject == null && mHttpMethod == HttpMethod.POST && files != null){
                responseString = THttpRequestFactory.create().upload(new TType<String>() {},
                        mUrl, null, files);
            } else {
                //noinspection unchecked
                responseString = ((TOkHttpRequestImpl) THttpRequestFactory.create()).post(new TType<String>()
                        { }, mUrl, mObject);
            }

            // Every branch fetches the body as a raw String so parse can choose how to decode it.
            return parse(responseString);
        } catch (HttpException e) {
            // HttpException passes to the caller unchanged; other runtime errors from the client
            // or parse are not caught here.
            throw e;
        }

    }

    protected HttpResult<T> parse(String responseString) {
        // 这种方式仅仅可以检查到User T类型泛型，List<User>这种类型是检查不到的。
        Type type = mResultType.getTType();

        boolean isDataOfString = false;

        // For HttpResult<String> the first type argument is String.class, which switches data
        // decoding to the raw-text path below.
        if (type instanceof ParameterizedType) {
            Type argType = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argType != null) {
                if (argType.equals(String.class)) {
                    isDataOfString = true;
                }
            }
        }

        Gson gson = new Gson();

        HttpResult<T> response;
        if (isDataOfString) {
            // String data is decoded in two steps: Gson fills the envelope as HttpResult<Void>,
            // then org.json copies the data field in as text. E.g. a body with "data":{"id":1}
            // yields data "{\"id\":1}", and a missing data field yields an empty string.
            response = gson.fromJson(responseString,
                    new TType<HttpResult<Void>>() {}.getTType());
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                @SuppressWarnings("unchecked")
                T data = (T) jsonObject.optString("data");
                response.setData(data);
            } catch (JSONException e) {
                // A body that is not a JSON object ends here as a RuntimeException with a fixed
                // message; the JSONException cause is not attached.
                throw new RuntimeException("数据解析错误");
            }
        } else {
            // Other types are mapped straight onto the full result type by Gson.
            response = gson.fromJson(responseString, mResultType.getTType());
        }
        return response;
    }


    /**
     * Fluent builder; its setters return the raw BaseBuilder type, so subclasses override them to
     * keep their own type in a chain.
     */
    public static class BaseBuilder<T> {

        protected HttpMethod mHttpMethod;
        /**
         * Starts empty so addParam can append without a null check.
         */
        protected RequestParameter mParams = new RequestParameter();
        protected String mUrl;

        protected UploadFile[] files;
        protected TType<HttpResult<T>> mResultType;
        protected boolean mCacheEnable = true;

        protected Object mObject = null ;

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

        /**
         * Replaces any earlier array; with POST and no body object these files trigger an upload.
         */
        public BaseBuilder addUploadFile(UploadFile[] files) {
            this.files = files;
            return this;
        }

        /**
         * Sets the body object, replacing any earlier one; once set it takes priority over files
         * and mParams for methods other than GET, PUT and DELETE.
         */
        public BaseBuilder addParam(Object value) {
            mObject = value;
            return this;
        }

        public BaseBuilder addParamObject(Object object) {
            Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

            String str = gson.toJson(object);
            // Round-trips through JSON so fields become map entries; numbers are read back as
            // written, so an int 5 is sent as "5".
            Map<?, ?> maps = gson.fromJson(str, Map.class);

            for (Map.Entry<?, ?> map : maps.entrySet()) {
                // Each top-level field becomes a parameter via toString, so nested objects and
                // arrays are sent as their Java map or list text rather than JSON.
                mParams.addParameter(map.getKey().toString(), map.getValue().toString());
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
         * Fails fast with IllegalArgumentException if the URL is empty or the method or result
         * type is missing; the constructor relies on a non-null URL.
         */
        public BaseHttpRequest<T> build() {
            checkStringNotEmpty(mUrl, "url cannot be empty!");
            checkNotNull(mHttpMethod, "HttpMethod cannot be null!");
            checkNotNull(mResultType, "ResultType cannot be null!");
            return new BaseHttpRequest<T>(this);
        }

        protected static void checkStringNotEmpty(String str, String errMsg) {
            if (TextUtils.isEmpty(str)) {
                throw new IllegalArgumentException(errMsg);
            }
        }

        protected static void checkNotNull(Object o, String errMsg) {
            if (o == null) {
                throw new IllegalArgumentException(errMsg);
            }
        }
    }

}
