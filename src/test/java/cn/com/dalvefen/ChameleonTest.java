/*
 * Runs the app's three Cordova plugins end to end under Robolectric. Each test launches the
 * activity through Start and calls a plugin as the JavaScript bridge would. It then checks the
 * intent the plugin started and, where needed, runs that intent and inspects player states, toasts
 * or saved files. Plugin results pile up in one shared list as "status message" strings, so one
 * assertion can cover several calls in a single test. Other installed apps are faked by
 * registering activities and intent filters in the shadow package manager.
 */
package cn.com.dalvefen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dalvefen.readpdf.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginEntry;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChameleonTest {
	/**
	 * Robolectric's external storage root; the tests expect plugin paths such as /doc.pdf to end
	 * up under it.
	 */
	private final File storage = Environment.getExternalStorageDirectory();
	private final List<String> results = new ArrayList<>();
	private chameleon app;

	/**
	 * Relaunches the app on every call, which gives a fresh activity and an empty players list,
	 * installs the fake apps and runs one plugin call. It returns the next started service, else
	 * the next started activity, or null if the plugin started neither.
	 */
	private Intent exec(String service, String action, String args, String... installed) throws Exception {
		app = Start.launch();
		for (String other : installed) { // "package action [type]": an activity of another app
			String[] f = other.split(" ");
			// A third field also makes the filter require that MIME type, as in "com.a
			// android.intent.action.VIEW application/pdf".
			IntentFilter filter = f.length > 2 ? IntentFilter.create(f[1], f[2]) : new IntentFilter(f[1]);
			// Implicit startActivity resolution only matches filters that carry the DEFAULT
			// category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			// Each fake activity's class is the package name plus ".Main", for example
			// com.other.Main.
			ComponentName component = new ComponentName(f[0], f[0] + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
		Start.exec(app, service, action, args, r -> results.add(r.getStatus() + " " + r.getMessage()));
		Intent started = shadowOf(app.getApplication()).getNextStartedService();
		// Started services are checked first; the activity queue is read only when no service was
		// started.
		return started != null ? started : shadowOf(app.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launchRegistersThePluginsAndLoadsTheLaunchUrl() throws Exception {
		app = Start.launch();
		List<String> plugins = new ArrayList<>();
		for (PluginEntry entry : Start.appView(app).getPluginManager().getPluginEntries()) {
			plugins.add(entry.service + "=" + entry.pluginClass);
		}
		assertTrue(plugins.containsAll(List.of("InvokeApp=com.dalvefen.plugins.InvokeApp",
				"PlayMusic=com.dalvefen.plugins.PlayMusic", "ReadPdf=com.dalvefen.plugins.ReadPdf")));
		assertEquals("https://localhost/index.html", Start.appView(app).getUrl());
	}

	@Test
	public void appCallResultsReachTheCaller() throws Exception {
		String call = "[{\"packageName\":\"com.other\",\"actionName\":\"com.other.SIGN\",\"params\":\"p\"}]";
		Intent started = exec("InvokeApp", "appCall", call, "com.other android.intent.action.MAIN");
		assertEquals("com.other.SIGN", started.getAction());
		assertEquals("p", started.getStringExtra("params"));
		// Status 1 is Cordova's OK. An OK result with data is expected to yield SUCCESS with the
		// returned params, and a cancel with no data to yield empty strings with cancelled true.
		shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("params", "signed"));
		exec("InvokeApp", "appCall", call, "com.other android.intent.action.MAIN");
		shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("[1 {\"result\":\"SUCCESS\",\"params\":\"signed\",\"cancelled\":false}, "
				+ "1 {\"result\":\"\",\"params\":\"\",\"cancelled\":true}]", results.toString());
	}

	@Test
	public void appCallErrors() throws Exception {
		// Status 9 is Cordova's ERROR. No matching app is installed here, so nothing starts; an
		// empty argument array reports the second error.
		assertNull(exec("InvokeApp", "appCall", "[{\"packageName\":\"com.other\",\"actionName\":\"a\"}]"));
		exec("InvokeApp", "appCall", "[]");
		assertEquals("[9 \"插件未安装\", 9 \"未传入参数！\"]", results.toString());
	}

	@Test
	public void playmusicPlaysPausesAndStops() throws Exception {
		Intent started = exec("PlayMusic", "playmusic", "[{\"url\":\"a.mp3\",\"code\":\"0\"}]");
		assertEquals("a.mp3", started.getStringExtra("url"));
		assertEquals(0, started.getIntExtra("state", -1));
		// Start.run creates the service and delivers this intent once, so the first recorded
		// player belongs to it.
		Service service = (Service) Start.run(started);
		assertEquals(DataSource.toDataSource("a.mp3"), Start.players.get(0).getDataSource());
		assertEquals(State.STARTED, Start.players.get(0).getState());
		send(service, new Intent(started).putExtra("state", 1));
		assertEquals(State.PAUSED, Start.players.get(0).getState());
		send(service, new Intent(started).putExtra("state", 2));
		// END is the shadow state after release(); stopSelf is also checked.
		assertEquals(State.END, Start.players.get(0).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private void send(Service service, Intent intent) {
		// startId 2 follows the 1 used by Start.run. Idling the main looper lets queued player
		// callbacks run.
		service.onStartCommand(intent, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playmusicResumesTheSameUrlAndReplacesAnother() throws Exception {
		// A non-numeric code still plays.
		Intent started = exec("PlayMusic", "playmusic", "[{\"url\":\"a.mp3\",\"code\":\"x\"}]");
		Service service = (Service) Start.run(started);
		send(service, new Intent(started).putExtra("state", 1));
		// Resending the same url after a pause resumes the existing player instead of creating a
		// second one.
		send(service, started);
		assertEquals(State.STARTED, Start.players.get(0).getState());
		// A different url releases player 0 and creates player 1, which starts.
		send(service, new Intent(started).putExtra("url", "b.mp3"));
		assertEquals(State.END, Start.players.get(0).getState());
		assertEquals(State.STARTED, Start.players.get(1).getState());
		// Without a url the plugin starts no service.
		assertNull(exec("PlayMusic", "playmusic", "[{\"code\":\"0\"}]"));
	}

	/**
	 * Saves a blank PDF with the given page count into storage and returns its bytes for later
	 * comparison.
	 */
	private byte[] pdf(String name, int pages) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				document.addPage(new PDPage());
			}
			document.save(new File(storage, name));
		}
		return Files.readAllBytes(new File(storage, name).toPath());
	}

	@Test
	public void readpdfShowsTheFileInTheBuiltInViewer() throws Exception {
		pdf("doc.pdf", 2);
		Intent started = exec("ReadPdf", "readpdf", "[{\"url\":\"/doc.pdf\"}]");
		assertEquals(new File(storage, "doc.pdf").getPath(), started.getStringExtra("url"));
		Start.run(started);
		// The toast text ends with the page count, 2 for this file.
		assertTrue(ShadowToast.showedToast("加载完成2"));
	}

	@Test
	public void readpdfOpensAnInstalledViewerOrNothing() throws Exception {
		// With an app for application/pdf installed, the plugin hands that app a file uri under
		// storage instead of opening its own viewer.
		Intent started = exec("ReadPdf", "readpdf", "[{\"url\":\"/doc.pdf\"}]",
				"com.a android.intent.action.VIEW application/pdf");
		assertEquals(Uri.fromFile(new File(storage, "doc.pdf")), started.getData());
		assertEquals("application/pdf", started.getType());
		// An empty url starts nothing and reports one error; a path climbing out of storage with
		// ".." also starts nothing.
		assertNull(exec("ReadPdf", "readpdf", "[{\"url\":\"\"}]"));
		assertEquals("[9 \"!!!!error\"]", results.toString());
		assertNull(exec("ReadPdf", "readpdf", "[{\"url\":\"/../doc.pdf\"}]"));
	}

	@Test
	public void viewerDownloadsAnHttpUrlUnderPdf() throws Exception {
		byte[] body = pdf("served.pdf", 3);
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Start.run(new Intent(Start.launch(), MainActivity.class)
				.putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/served.pdf"));
		// Polls for up to 200 × 50 ms, about 10 s, idling the main looper each time so work posted
		// to it runs, and stops at the first toast.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
		// The download is expected under pdf/ in storage, named after the URL's last path segment
		// and matching byte for byte.
		assertArrayEquals(body, Files.readAllBytes(new File(storage, "pdf/served.pdf").toPath()));
		assertTrue(ShadowToast.showedToast("加载完成3"));
	}
}
