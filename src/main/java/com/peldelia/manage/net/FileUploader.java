/*
 * Uploads a local file as the multipart field "file" through the Retrofit ApiService and reports
 * the result through FileUploadCallback. A missing file fails at once, on the calling thread.
 * Otherwise the call is queued asynchronously. A 2xx response passes the parsed HttpResult to the
 * callback, and any other outcome passes a failure text with the HTTP reason phrase or the
 * exception message.
 */
package com.peldelia.manage.net;

import android.util.Log;

import com.peldelia.manage.bean.UpFileBean;
import com.peldelia.manage.net.retrofit.ApiService;
import com.peldelia.manage.net.retrofit.RetrofitClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploader {
    private static final String TAG = "FileUploader";

    // 上传文件的方法
    public static void uploadFile(String filePath, FileUploadCallback callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: " + filePath);
            callback.onFailure("File does not exist: " + filePath);
            return;
        }

        // 创建文件请求体
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        // Every file is sent with the audio/mp3 media type, whatever its content, and the part
        // keeps the file's own name.
        RequestBody requestBody = RequestBody.create(MediaType.parse("audio/mp3"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        // 发送请求
        Call<HttpResult<UpFileBean>> call = apiService.uploadFile(body);
        call.enqueue(new Callback<HttpResult<UpFileBean>>() {
            @Override
            public void onResponse(Call<HttpResult<UpFileBean>> call, Response<HttpResult<UpFileBean>> response) {
                if (response.isSuccessful()) {
                    // A 2xx status alone counts as success, so body() may be null. Callers must
                    // check the HttpResult's own success flag.
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure("Upload failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<HttpResult<UpFileBean>> call, Throwable t) {
                callback.onFailure("Upload failed: " + t.getMessage());
            }
        });
    }

    // 回调接口
    public interface FileUploadCallback {

        void onSuccess(HttpResult<UpFileBean> result);
        void onFailure(String errorMessage);
    }
}
