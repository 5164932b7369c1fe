/*
 * Declares the Retrofit endpoint that posts one multipart file part to the storage upload path and
 * returns the uploaded-file result wrapped in HttpResult.
 */
package com.peldelia.manage.net.retrofit;

import com.peldelia.manage.bean.UpFileBean;
import com.peldelia.manage.net.HttpResult;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    @Multipart
    @POST("v1/storage/file/upload")
    Call<HttpResult<UpFileBean>> uploadFile(@Part MultipartBody.Part file);
}
