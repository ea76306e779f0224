/*
 * Forwards the clientid of broadcasts whose int extra action is 10002 to RequestService.sendId and
 * ignores all others. A missing action extra reads as 0, and a missing clientid reaches sendId as
 * null.
 */
package com.dorreto.wjj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorreto.wjj.service.RequestService;

/**
 * 个推 SDK 的广播：action 10002 带来 clientid，发送到服务器绑定。
 */
public class PushReceiver extends BroadcastReceiver {
	private static final int GET_CLIENTID = 10002;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("action", 0) == GET_CLIENTID) {
			RequestService.sendId(context, intent.getStringExtra("clientid"));
		}
	}
}
