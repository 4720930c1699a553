/*
 * Test harness used by the start run and by ChameleonTest. Launching resolves the package's
 * launcher intent and builds that activity, and plugin calls go through Cordova's plugin manager,
 * reached by reflection. Any intent that names a component of the app can then be built and run.
 * The static players list is shared: each launch clears it and registers the create listener
 * again, so index 0 is the first MediaPlayer created since the latest launch.
 */
package cn.com.dalvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// The app's start under Robolectric (see README): launches chameleon as Android launches the launcher
// activity, hands one plugin call (-Dservice -Daction -Dargs) or broadcast (-Dbroadcast -Dextras) to the
// app, runs what the app then starts and prints what it shows. -Dstorage stands for external storage.
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Shadows of the MediaPlayers in creation order, filled by the listener that launch() sets.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// Sends Android log output to stdout so the app's Log calls appear in the printout.
		ShadowLog.stream = System.out;
		if (System.getProperty("storage") != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
		}
		chameleon app = launch();
		System.out.println("loaded: " + appView(app).getUrl());
		for (PluginEntry entry : appView(app).getPluginManager().getPluginEntries()) {
			System.out.println("plugin: " + entry.service + " = " + entry.pluginClass);
		}
		if (System.getProperty("service") != null) {
			exec(app, System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"),
					r -> System.out.println("result: " + r.getMessage()));
		}
		if (System.getProperty("broadcast") != null) {
			Intent intent = new Intent(System.getProperty("broadcast"));
			JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
			// Every extra is added through getString, so the intent receives them as string
			// extras.
			for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, extras.getString(key));
			}
			app.sendBroadcast(intent);
		}
		Application application = app.getApplication();
		// Both queues are checked again on each pass, services first, until both are empty. Only
		// intents naming a component of this app are run; the others are only printed.
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null
				|| (intent = shadowOf(application).getNextStartedActivity()) != null;) {
			System.out.println("started: " + intent + " " + intent.getExtras());
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				run(intent);
			}
		}
		// Lets work still posted to the main looper run before anything is reported.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("broadcasts: " + shadowOf(application).getBroadcastIntents());
		for (ShadowMediaPlayer player : players) {
			System.out.println("player: " + player.getState());
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + n.tickerText + " opens " + shadowOf(n.contentIntent).getSavedIntent());
		}
	}

	static chameleon launch() throws Exception {
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every data source reports a 60000 ms duration and a 0 ms preparation delay, so
		// prepareAsync completes once the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Application application = RuntimeEnvironment.getApplication();
		// The launch intent names the manifest's MAIN/LAUNCHER activity; the cast expects that
		// activity to be chameleon.
		return (chameleon) run(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
	}

	static CordovaWebView appView(chameleon app) throws Exception {
		// appView is a protected field of CordovaActivity, so it is read by reflection.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(app);
	}

	// as the JavaScript bridge does
	static void exec(chameleon app, String service, String action, String args, Consumer<PluginResult> results) throws Exception {
		// success, error and direct results all go through sendPluginResult, so overriding it
		// captures each result the plugin sends instead of passing it to the web view.
		appView(app).getPluginManager().getPlugin(service).execute(action, args, new CallbackContext(service, appView(app)) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.accept(result);
			}
		});
	}

	// launches an activity or service of this app with its intent, as Android does
	static Object run(Intent intent) throws Exception {
		// The intent must carry an explicit component whose class can be loaded here.
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		// Services get create() and then one onStartCommand with flags 0 and startId 1. Activities
		// go through setup(): create, start, postCreate, resume and visible.
		Object component = Service.class.isAssignableFrom(type)
				? Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get()
				: Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		// Runs the callbacks that the new component posted, such as media preparation, before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
		return component;
	}
}
