/*
 * Receives broadcasts, and for the push library's message-received action it rebroadcasts a fixed
 * custom action and posts an ongoing notification that opens the chameleon activity. onReceive
 * first logs the incoming action and every extra through printBundle.
 */
package com.obsalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import cn.com.dalvefen.chameleon;
import cn.com.yizhong.R;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			processCustomMessage(context, bundle);
			showNotification(context, bundle);
		}
	}
	
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// Each pair goes on its own line, e.g. "\nkey:a, value:1".
			sb.append("\nkey:" + key + ", value:" + bundle.get(key));
		}
		return sb.toString();
	}

	// 发送自定义消息广播
	private void processCustomMessage(Context context, Bundle bundle) {
		System.out.println("jinrule 00000000000000000000000000000");
		System.out.println("jinrule22222 00000000000000000000000000000");
		// Only the action is rebroadcast; none of the received extras are copied into it.
		Intent msgIntent = new Intent("com.cn.daming.deskclock.MESSAGE_RECEIVED_ACTION");
		context.sendBroadcast(msgIntent);
	}

	private void showNotification(Context context, Bundle bundle) {
		System.out.println("zidingyide notification");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.launcher_icon;
		CharSequence tickerText = "高院APP"; 
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		// Ongoing and no-clear flags keep the notification from being swiped away or removed by
		// clear-all; it stays until cancelled by its ID.
		notification.flags |= Notification.FLAG_ONGOING_EVENT; 
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_LIGHTS;       //指示灯
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS =5000;
		
		Intent notificationIntent = new Intent(context, chameleon.class); // click to chameleon

		// Tapping the notification launches the chameleon activity through this pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.contentIntent = contentIntent;

		// Using the same ID each time means every new message replaces the previous notification
		// instead of adding another.
		int NOTIFICATION_ID = 0;

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void friendalarm(Context context, String time) {
	}
}
