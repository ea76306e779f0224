/*
 * Stand-in for xUtils 2 (no package registry here serves it): only the members this app calls.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** HttpUtils calls these on the main looper. */
public abstract class RequestCallBack<T> {
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
