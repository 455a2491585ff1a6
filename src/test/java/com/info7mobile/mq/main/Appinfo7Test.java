/*
 * Drives Appinfo7 under Robolectric. Each test launches the activity against the local HTTP server
 * from ServicesStub, waits for its registration check to finish, then calls the HTML5WebView's
 * clients directly to check page loading, back history, full-screen video, geolocation prompts,
 * downloads, and share and QR links. The services.url system property steers every request: it is
 * set before each launch and by check before each hand-made request, and cleared after the last
 * test. The final tests run I7A_RequestHandler and RequestHandler against the shared server, a
 * throwaway server with broken answers, a closed port and no network.
 */
package com.info7mobile.mq.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evnonor.services.I7A_RequestHandler;
import com.evnonor.services.RequestHandler;
import com.evnonor.utils.AppUtils;
import com.evnonor.views.HTML5WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import services.ServicesStub;

/** Every job that runs through Appinfo7 as it starts (1 to 9, 12), and RequestHandler (13). */
@RunWith(RobolectricTestRunner.class)
public class Appinfo7Test {

	static final String HOME = "https://m.info7.mx/";
	/**
	 * Shared by every test in the class. Port 0 lets the OS pick a free port, and the server's
	 * memory of uids lasts across tests, so a uid's registered flag depends on which tests sent it
	 * before.
	 */
	static ServicesStub stub;

	Appinfo7 activity;
	HTML5WebView webView;
	WebViewClient client;
	WebChromeClient chrome;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ServicesStub(0);
	}

	@AfterClass
	public static void stopStub() {
		// Cleared so that other test classes in the same JVM do not inherit the address.
		System.clearProperty("services.url");
		stub.stop();
	}

	/** Launches Appinfo7 and waits until its registration check has come back. */
	@Before
	public void launch() throws Exception {
		System.setProperty("services.url", stub.url());
		Context app = RuntimeEnvironment.getApplication();
		// Set on the application's TelephonyManager before launch, so the uid that onCreate sends
		// is derived from this id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		activity = Robolectric.buildActivity(Appinfo7.class).setup().get();
		// The latest dialog is the check's progress dialog. Polling up to 200 × 25 ms = 5 s while
		// idling the main looper lets the task's result run there and dismiss the dialog. After 5
		// s setup goes on regardless, and the first test asserts the dialog is gone.
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		webView = (HTML5WebView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
		chrome = shadowOf(webView).getWebChromeClient();
	}

	@Test
	public void startShowsHomePageAndChecksRegistration() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_PROGRESS));
		assertSame(webView.getLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Still visible because no page has been reported finished yet.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content_loading).getVisibility());
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
		// the POST reached the stand-in with the device's uid; the dialog went and no error showed
		assertTrue(stub.saw(AppUtils.getUIDDeviceMD5(activity)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// No toast means the check reported no error; the failures test shows the toast that an
		// error brings.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void browsingLoadsLinksShowsFirstPageWhenLoadedAndTitle() {
		View loading = activity.findViewById(R.id.main_content_loading);
		client.onPageStarted(webView, HOME, null);
		// The first page stays hidden until onPageFinished, which also hides the loading view.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		client.onPageFinished(webView, HOME);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());
		// later pages stay visible while they load
		assertTrue(client.shouldOverrideUrlLoading(webView, HOME + "nota/1"));
		client.onPageStarted(webView, HOME + "nota/1", null);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(HOME + "nota/1", shadowOf(webView).getLastLoadedUrl());
		chrome.onReceivedTitle(webView, "Noticias");
		assertEquals("Noticias", activity.getTitle());
		chrome.onProgressChanged(webView, 50);
	}

	@Test
	public void backGoesBackInHistoryButNotToAFirstBlankPage() {
		// the shadow keeps history only for pages said to have loaded
		shadowOf(webView).pushEntryToHistory(HOME);
		shadowOf(webView).pushEntryToHistory(HOME + "nota/1");
		assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(HOME, webView.getUrl());

		// When the first history entry is about:blank, back returns false and the page is
		// unchanged, leaving the key unhandled by the view.
		HTML5WebView fresh = new HTML5WebView(activity);
		shadowOf(fresh).pushEntryToHistory("about:blank");
		shadowOf(fresh).pushEntryToHistory(HOME);
		assertFalse(fresh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(HOME, fresh.getUrl());
	}

	@Test
	public void fullscreenVideoFillsItsFrameAndBackHidesIt() {
		final int[] hidden = new int[2];
		View video = new View(activity);
		chrome.onShowCustomView(video, () -> hidden[0]++);
		ViewGroup fullscreen = activity.findViewById(R.id.fullscreen_custom_content);
		assertSame(video, fullscreen.getChildAt(0));
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());

		// A second custom view while one is shown is refused at once: its callback fires and the
		// frame keeps only the first view.
		chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
		assertEquals(1, hidden[1]);
		assertEquals(1, fullscreen.getChildCount());

		// Back goes through Appinfo7.onKeyDown, which hides the video and calls the first callback
		// once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, hidden[0]);
		assertFalse(webView.inCustomView());
		assertEquals(View.GONE, fullscreen.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		assertEquals(64, chrome.getDefaultVideoPoster().getWidth());
		assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
	}

	@Test
	public void geolocationPromptGrantsOrRefusesWithoutRetaining() {
		final List<String> answers = new ArrayList<String>();
		// Positive, then negative. Each pass opens a new prompt, and the callback records origin,
		// allow and retain; retain is false either way.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(button).performClick();
			// Idled so any work the click posted to the main looper runs before the next pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[" + HOME + " true false, " + HOME + " false false]", answers.toString());
	}

	@Test
	public void downloadIsQueuedIntoTheAppDownloadsFolder() {
		// The arguments are URL, user agent, content disposition, MIME type and length. With an
		// empty disposition, the file name comes from the URL's last segment, archivo.pdf.
		webView.onDownloadStart(HOME + "archivo.pdf", "", "", "application/pdf", 10);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// getDownloadReference holds the id under which the download was queued, and it is used
		// here to look the request up.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(webView.getDownloadReference()));
		assertEquals(HOME + "archivo.pdf", request.getUri().toString());
		assertEquals(activity.getString(R.string.html5wv_download_title), request.getTitle());
		assertEquals(activity.getString(R.string.html5wv_download_msg), request.getDescription());
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/archivo.pdf", request.getDestination().getPath());
	}

	/** Makes the package look installed as a plain-text ACTION_SEND handler. */
	void install(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void whatsAppLinkSharesDecodedTextOrSendsToTheStore() {
		String link = "whatsapp://send?text=Hola%20mundo%20https%3A%2F%2Fm.info7.mx%2Fnota.1.whatsapp";
		assertTrue(client.shouldOverrideUrlLoading(webView, link));
		// Without WhatsApp installed the link is still consumed: a toast appears and the store
		// page opens.
		assertEquals("Instala WhatsApp para compartir", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=com.whatsapp", nextStarted().getDataString());

		install("com.whatsapp");
		client.shouldOverrideUrlLoading(webView, link);
		Intent sent = nextStarted();
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		assertEquals("Hola mundo https://m.info7.mx/nota", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void addthisLinksShareToInstalledAppsOrLoadTheLink() {
		String query = "https://www.addthis.com/bookmark.php?v=300&s=%s&url=https%%3A%%2F%%2Fm.info7.mx%%2Fnota&title=Hola%%20mundo&ate=AT-1";
		install("com.whatsapp");
		install("com.facebook.katana");
		client.shouldOverrideUrlLoading(webView, String.format(query, "whatsapp"));
		assertEquals("com.whatsapp", nextStarted().getComponent().getPackageName());
		client.shouldOverrideUrlLoading(webView, String.format(query, "facebook"));
		Intent sent = nextStarted();
		assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
		assertEquals("Hola mundo https://m.info7.mx/nota", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Twitter is not installed, and a Facebook link without ate= can't be shared
		String twitter = String.format(query, "twitter");
		// Twitter is not installed, so the link is simply loaded in the web view.
		client.shouldOverrideUrlLoading(webView, twitter);
		assertEquals(twitter, shadowOf(webView).getLastLoadedUrl());
		String noAte = "https://www.addthis.com/bookmark.php?v=300&s=facebook&url=https%3A%2F%2Fm.info7.mx";
		client.shouldOverrideUrlLoading(webView, noAte);
		assertEquals(noAte, shadowOf(webView).getLastLoadedUrl());
		assertNull(nextStarted());
	}

	@Test
	public void qrReaderLinkStartsTheScanner() {
		// The QR link is consumed without loading: the scanner intent starts, and the last loaded
		// URL is still the home page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://info7.mx/lectorqr"));
		assertEquals("com.google.zxing.client.android.SCAN", nextStarted().getAction());
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
	}

	/** Records what a check hands its listener. */
	static class Listener implements I7A_RequestHandler.OnRequestCompleteListener {
		final List<Object> results = new ArrayList<Object>();
		final List<Integer> failures = new ArrayList<Integer>();

		@Override
		public void requestSucceeded(I7A_RequestHandler.ResponseRequestHandler result, int requestId, HashMap<String, String> params, WeakReference<View> viewRef) {
			results.add(result.getResponseJsonObj());
		}

		@Override
		public void requestFailed(int errorCode) {
			failures.add(errorCode);
		}
	}

	/** Runs a check made as the app makes it, against the services at url, until it has reported. */
	I7A_RequestHandler.ResponseRequestHandler check(String url, Listener listener) throws Exception {
		// Set before the request is built so that it targets url. The value stays set for later
		// requests in the same test.
		System.setProperty("services.url", url);
		I7A_RequestHandler request = activity.newCheckRegRequest();
		// Replaces the activity as listener, so callbacks land here instead of in Appinfo7's log.
		request.setOnRequestCompleteListener(listener);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", "abc123");
		request.checkRegid(params);
		// With no network the check reports failure 99 without starting the task. Its status stays
		// PENDING and get() would only wait out its timeout, so null is returned instead.
		if (request.getStatus() == AsyncTask.Status.PENDING) {
			return null;
		}
		I7A_RequestHandler.ResponseRequestHandler result = request.get(10, TimeUnit.SECONDS);
		// Idled so that callbacks posted to the main looper, such as the listener's, run before
		// check returns.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/**
	 * Binds a free loopback port and closes it at once, leaving an address where connecting is
	 * refused.
	 */
	static String closedPortUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	@Test
	public void registrationCheckHandsTheParsedAnswerToTheListener() throws Exception {
		Listener listener = new Listener();
		I7A_RequestHandler.ResponseRequestHandler result = check(stub.url(), listener);
		JSONObject answer = (JSONObject) listener.results.get(0);
		assertEquals("abc123", answer.getString("uid"));
		// False only because no earlier request sent abc123 to the shared server, which remembers
		// every uid.
		assertFalse(answer.getBoolean("registered"));
		// This is the same object the listener got, as returned by the resultAsyncHandler in
		// newCheckRegRequest.
		assertSame(answer, result.getResult());
		assertTrue(listener.failures.isEmpty());
	}

	@Test
	public void registrationCheckFailuresReachTheListener() throws Exception {
		// A throwaway server with three failing paths: a 500 with no body (length -1), a 200 whose
		// chunked body (length 0) is not JSON, and a connection closed with no answer.
		HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		own.createContext("/error/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		own.createContext("/text/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("no es JSON".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		own.createContext("/cut/", exchange -> exchange.close());
		own.start();
		String ownUrl = "http://127.0.0.1:" + own.getAddress().getPort() + "/";
		Listener listener = new Listener();
		try {
			// Failure codes come in this order: the non-JSON answer gives 2 with no toast; the
			// 500, the refused port and the cut connection give 3 each with a toast; no network
			// gives 99.
			check(ownUrl + "text/", listener);
			assertNull(ShadowToast.getLatestToast());
			check(ownUrl + "error/", listener);
			assertEquals(activity.getString(R.string.error_request_msg), ShadowToast.getTextOfLatestToast());
			check(closedPortUrl(), listener);
			check(ownUrl + "cut/", listener);
			assertEquals(3, ShadowToast.shownToastCount());
		} finally {
			own.stop(0);
		}
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(check(stub.url(), listener));
		assertEquals("[2, 3, 3, 3, 99]", listener.failures.toString());
		assertTrue(listener.results.isEmpty());
	}

	@Test
	public void plainRequestsSendAQueryOrAFormAndReturnTheBody() throws Exception {
		// The uid mixes a space, &, = and a non-ASCII letter, so both the query and the form must
		// be encoded and decoded as UTF-8 for it to come back unchanged.
		RequestHandler handler = new RequestHandler();
		String url = stub.url() + "services/apps/android/check_reg.php";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", "niño & co=1");
		// The GET comes first and gives registered false. The POST repeats the uid, which the
		// server now remembers, so it gives true; swapping the two calls would flip both results.
		assertEquals("{\"uid\":\"niño & co=1\",\"registered\":false}", handler.getData(url, params));
		assertEquals("{\"uid\":\"niño & co=1\",\"registered\":true}", handler.postData(url, params));
		// A refused connection gives an empty string rather than an exception.
		assertEquals("", handler.postData(closedPortUrl(), params));
	}
}
