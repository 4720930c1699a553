/*
 * Checks how the push receiver handles broadcasts. Both tested actions are logged with their
 * extras under the JPush tag. Only the custom-message action is rebroadcast and becomes a
 * notification that opens chameleon. Each test sends one broadcast, then reads the log, the
 * recorded broadcasts and the notification manager.
 */
package com.obsalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import cn.com.dalvefen.chameleon;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<Notification> receive(String action) {
		// The extras mix a string and an int, so the logged dump is checked for both.
		app.sendBroadcast(new Intent(action).putExtra("cn.jpush.android.MESSAGE", "hi").putExtra("n", 7));
		shadowOf(Looper.getMainLooper()).idle();
		String log = ShadowLog.getLogsForTag("JPush").get(0).msg;
		assertTrue(log, log.contains(action + ", extras: ") && log.contains("key:cn.jpush.android.MESSAGE, value:hi")
				&& log.contains("key:n, value:7"));
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void customMessageIsLoggedBroadcastAndNotified() {
		List<Notification> notifications = receive("cn.jpush.android.intent.MESSAGE_RECEIVED");
		// Entry 0 is the test's own broadcast, so the receiver's rebroadcast comes second.
		assertEquals("com.cn.daming.deskclock.MESSAGE_RECEIVED_ACTION", shadowOf(app).getBroadcastIntents().get(1).getAction());
		assertEquals(chameleon.class.getName(),
				shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherActionsAreOnlyLogged() {
		assertTrue(receive("cn.jpush.android.intent.NOTIFICATION_OPENED").isEmpty());
		// Only the test's own broadcast is recorded, which means the receiver sent nothing.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}
}
