/*
 * Sends HTTP requests through one shared OkHttp client and reports each result to a
 * RequestCallback. get, post and put all go through request, which logs the call and adds the
 * fixed app headers and then the caller's headers. It packs params into a multipart form body and
 * enqueues the call asynchronously. HttpCallbackImpl calls onSuccess only for status 200 and
 * onFailure for everything else. The single instance is created at class load, and its constructor
 * is what sets the static client that request uses.
 */
package com.ixvizo.questionfeedback.net;

import com.ixvizo.questionfeedback.QuestionApplication;
import com.ixvizo.questionfeedback.utils.AppUtils;
import com.ixvizo.questionfeedback.utils.QuestionLogPrint;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpAPI {

    /**
     * Assigned only by the private constructor, which runs once for HTTPAPI_INSTANCE.
     */
    private static OkHttpClient okhttpClient;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public void get(String url, Map<String, Object> header, RequestCallback callback) {
        request(METHOD.GET, url, header, null, callback);
    }

    public void post(String url, Map<String, Object> header, Map<String, Object> params, RequestCallback callback) {
        request(METHOD.POST, url, header, params, callback);
    }

    public void put(String url, Map<String, Object> header, Map<String, Object> params, RequestCallback callback) {
        request(METHOD.PUT, url, header, params, callback);
    }

    private void request(METHOD method, String url, Map<String, Object> header, Map<String, Object> params, RequestCallback callback) {
        QuestionLogPrint.d("接口地址：" + url + "    method：" + method.name());
        QuestionLogPrint.d("header：" + ((header != null && header.size() > 0) ? header.toString() : "null"));
        QuestionLogPrint.d("params：" + ((params != null && params.size() > 0) ? params.toString() : "null"));

        Request.Builder builder = new Request.Builder().url(url);
        //定义瞬间消失的缓存控制器
        CacheControl.Builder builderCache = new CacheControl.Builder();
        //定义缓存的策略，瞬间消失的缓存控制器设置构建器中
        builderCache.noCache();
        CacheControl transientCache = builderCache
                .build();
        //使用构建器为请求构建缓存控制器
        builder.cacheControl(transientCache);
        builder.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("App-TimeZone", AppUtils.getTimeZone());
        builder.addHeader("App-TimeZone-Offset", AppUtils.getTimeZoneOffset());
        builder.addHeader("App-Version", AppUtils.getAppVersion(QuestionApplication.application));
        // Caller headers come after the fixed ones. addHeader appends rather than replaces, so a
        // repeated name is sent twice, and a null value is sent as an empty string.
        if (header != null && header.size() > 0) {
            Set<String> keys = header.keySet();
            Iterator<String> iterKeys = keys.iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                Object value = header.get(key);
                builder.addHeader(key, value != null ? value.toString() : "");
            }
        }

        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (null != params && !params.isEmpty()) {
            Set<String> keys = params.keySet();
            Iterator<String> iterKeys = keys.iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                // A File is built for every key, but only the "logs" value is used as a file path.
                // Other values go as text via String.valueOf, so a null value becomes "null".
                File file = new File(String.valueOf(params.get(key)));
                String mimeType = getMimeType(file.getName());
                if ("logs".equals(key)) {
                    requestBody.addFormDataPart("logs", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
                } else
                    requestBody.addFormDataPart(key, String.valueOf(params.get(key)));

            }
        }
        // GET has no case: the builder keeps its default GET method and ignores params.
        switch (method) {
            case POST:
                builder.post(requestBody.build());
                break;
            case PUT:
                builder.put(requestBody.build());
                break;
            case DELETE:
                builder.delete(requestBody.build());
                break;
        }

        Request request = builder.build();
        Call call = okhttpClient.newCall(request);
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread, not the
        // main thread.
        call.enqueue(new HttpCallbackImpl(callback));
    }

    /**
     * Looks up the content type from the file name's extension; a name whose extension the
     * platform map does not know gets application/octet-stream.
     */
    private static String getMimeType(String fileUrl) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(fileUrl);
        //如果没有指定type类型，设置为默认类型,二进制流数据,表示提交的类型为二进制类型
        if (null == type) {
            type = "application/octet-stream";
        }
        return type;
    }

    static class HttpCallbackImpl implements Callback {

        private final RequestCallback callback;

        public HttpCallbackImpl(RequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            // The failure is reported as code -1 with a new Exception that carries no message; the
            // IOException text only reaches the log.
            if (callback != null) {
                QuestionLogPrint.d("接口失败 code ：-1     message:" + "网络错误-" + e.getMessage());
                Exception exception = new Exception();
                callback.onFailure(-1, exception);
            }
        }

        @Override
        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
            if (callback != null) {
                ResponseBody body = response.body();
                int code = response.code();
                // string() reads the whole body and closes it, so this path needs no separate
                // close.
                String value = body.string();
                // Only exactly 200 counts as success. A 201 or 204 goes to onFailure with that
                // code and an Exception whose message is the body text.
                if (code == 200) {
                    QuestionLogPrint.d("接口成功 code ：" + code + "     message:" + value);
                    callback.onSuccess(code, value);
                } else {
                    QuestionLogPrint.d("接口失败 code ：-1     message:" + value);
                    Exception exception = new Exception(value);
                    callback.onFailure(code, exception);
                }
            } else {
                // With no callback the body is never read, so closing here releases the
                // connection.
                response.close();
            }
        }
    }

    /**
     * Created when the class loads; getInstance always returns this one instance.
     */
    private static final HttpAPI HTTPAPI_INSTANCE = new HttpAPI();

    private HttpAPI() {
        // Timeouts are 15 s to connect and 20 s each for writing and reading.
        okhttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public static HttpAPI getInstance() {
        return HTTPAPI_INSTANCE;
    }

    public static interface RequestCallback {
        void onSuccess(int code, String message);

        void onFailure(int code, Exception exception);
    }
}
