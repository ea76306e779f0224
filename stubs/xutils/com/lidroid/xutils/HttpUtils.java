/*
 * Stand-in for xUtils 2 (no package registry here serves it): only the members this app calls.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs each request on a thread of its own and delivers the callbacks on the main looper. A status
 * of 300 or more, or an I/O error, is a failure.
 */
public class HttpUtils {
    private int timeout = 15000;
    private int soTimeout = 15000;

    private interface Call<T> {
        T run(Handler main) throws IOException;
    }

    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void send(HttpMethod method, String url, RequestParams params,
                     RequestCallBack<String> callBack) {
        String query = params.getQueryString();
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        start(callBack, main -> {
            HttpURLConnection c = open(full);
            c.setRequestMethod(method.name());
            status(c);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
    }

    /** Saves url to target; with autoResume, a partial target is continued where the server allows. */
    public void download(String url, String target, boolean autoResume,
                         RequestCallBack<File> callBack) {
        start(callBack, main -> {
            File file = new File(target);
            long have = autoResume ? file.length() : 0;
            HttpURLConnection c = open(url);
            if (have > 0) {
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            boolean append = status(c) == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? have : 0;
            long total = current + c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    long done = current;
                    main.post(() -> callBack.onLoading(total, done, false));
                }
            }
            return file;
        });
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(soTimeout);
        return c;
    }

    private static int status(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code >= 300) {
            throw new IOException("HTTP " + code + " " + c.getResponseMessage());
        }
        return code;
    }

    private <T> void start(RequestCallBack<T> callBack, Call<T> call) {
        Handler main = new Handler(Looper.getMainLooper());
        // Each request gets a new thread here, whereas xUtils 2 runs requests on a shared thread
        // pool; results are posted to the main looper, as xUtils delivers its callbacks on the UI
        // thread.
        new Thread(() -> {
            try {
                T result = call.run(main);
                main.post(() -> callBack.onSuccess(new ResponseInfo<T>(result)));
            } catch (IOException e) {
                HttpException error = new HttpException(e.toString(), e);
                main.post(() -> callBack.onFailure(error, error.getMessage()));
            }
        }).start();
    }
}
