/*
 * Robolectric tests, run once per package, of the RingResource screen: a WebView with an ad banner
 * above it and a JavaScript bridge named apkshare with download and audit methods. Each test
 * starts a RangeServer and the activity. bridge() calls a bridge method by reflection on a thread
 * of its own, as a page would, then drains the main looper so UI work posted by the bridge runs.
 * Downloads use real sockets on background threads, so idleUntil polls a condition while draining
 * the looper. saved() gives where a URL's file should land, and scans() counts the media-scan
 * broadcasts for that file.
 */
package com.ring3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.google.ads.AdView;
import com.ring3.util.RingUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingResourceTest {
	private final String pkg;
	private RangeServer server;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private WebView webView;

	public RingResourceTest(String pkg) {
		this.pkg = pkg;
	}

	@Parameters(name = "{0}")
	public static List<Object[]> packages() {
		return Screens.packages();
	}

	@Before
	public void setUp() throws Exception {
		server = new RangeServer();
		// setup() takes the activity through create, start and resume, so the WebView has loaded
		// and the bridge is registered.
		controller = Robolectric.buildActivity(Screens.screen(pkg, "RingResource")).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.mylibraryweb);
	}

	@After
	public void tearDown() {
		// Each test gets its own server, so each one is stopped here.
		server.stop();
	}

	@Test
	public void showsTheSiteWithABannerAndKeepsOnlyItsOwnLinks() {
		assertEquals(activity.getString(R.string.recource_location), shadowOf(webView).getLastLoadedUrl());
		ViewGroup adLayout = activity.findViewById(R.id.adlayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		View decor = activity.getWindow().getDecorView();
		// Exact 320x480 specs give the views real sizes; without measure and layout every height
		// would be 0.
		decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 320, 480);
		assertTrue(adLayout.getHeight() > 0);
		// the WebView gets its size, but under Robolectric no frame, so its measured height is read
		assertTrue(webView.getMeasuredHeight() > 0);
		// The WebView must sit just under the banner and fill the rest of its parent.
		assertEquals(((View) webView.getParent()).getHeight(), adLayout.getBottom() + webView.getMeasuredHeight());

		String strOwn = activity.getString(R.string.txt_domain) + "rings/list";
		// Returning true means the WebView does not load the URL itself; a URL on the own domain
		// is loaded into the WebView by the client and starts no activity.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strOwn));
		assertEquals(strOwn, shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		String strOther = "https://example.org/page";
		// A URL off the domain leaves the last loaded URL unchanged and goes out in an ACTION_VIEW
		// intent.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strOther));
		assertEquals(strOwn, shadowOf(webView).getLastLoadedUrl());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(strOther, intent.getDataString());
	}

	@Test
	public void theBridgeOpensOnlyItsAnnotatedMethods() throws Exception {
		// from 17 on, a page reaches only the bridge's annotated methods, not getClass() and the rest by reflection
		assertTrue(activity.getApplicationInfo().minSdkVersion >= 17);
		assertTrue(activity.getApplicationInfo().targetSdkVersion >= 17);
		Object apkshare = shadowOf(webView).getJavascriptInterface("apkshare");
		assertNotNull(apkshare.getClass().getMethod("audit", String.class).getAnnotation(JavascriptInterface.class));
		assertNotNull(apkshare.getClass().getMethod("download", String.class).getAnnotation(JavascriptInterface.class));
	}

	@Test
	public void downloadsOnceThenScansTheSavedFile() throws Exception {
		// An odd length, so the download's ranges come out unequal.
		byte[] data = RangeServer.bytes(20011);
		String strUrl = server.serve("/rings/bell.mp3", data);
		bridge("download", strUrl);
		// The toast marks the end of the download, so waiting for it also waits out the background
		// threads.
		idleUntil(() -> ShadowToast.getLatestToast() != null);

		assertArrayEquals(data, Files.readAllBytes(saved(strUrl, "bell").toPath()));
		assertEquals(activity.getString(R.string.tip_download_end), ShadowToast.getTextOfLatestToast());
		assertEquals(1, scans(saved(strUrl, "bell")));

		// A second download of a file already saved sends no new GET, yet still asks for a scan.
		int iGets = server.gets.get();
		bridge("download", strUrl);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(iGets, server.gets.get());
		assertEquals(2, scans(saved(strUrl, "bell")));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// At 20 ms per KiB, 150000 bytes take about 147 writes, long enough to cancel midway.
		server.chunkDelayMs = 20;
		String strUrl = server.serve("/rings/slow.mp3", RangeServer.bytes(150000));
		// Kept so the wait can tell when a new dialog, the progress one, has replaced it.
		Dialog loading = ShadowDialog.getLatestDialog();
		bridge("download", strUrl);
		idleUntil(() -> ShadowDialog.getLatestDialog() != loading);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		Button cancel = progress.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.btn_cancel), cancel.getText().toString());
		cancel.performClick();

		// the whole file would have come in about a second
		long lEnd = System.currentTimeMillis() + 2500;
		// Drains the looper for 2.5 s after the cancel, so a late finish would have had time to
		// show a toast or write the file.
		idleUntil(() -> System.currentTimeMillis() > lEnd);
		assertFalse(progress.isShowing());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(saved(strUrl, "slow").exists());
	}

	@Test
	public void previewPlaysTheRingtoneUnderAStreamingDialog() throws Exception {
		String strUrl = "http://localhost/rings/chime.mp3";
		// A duration of 1000 ms and no preparation delay, so the shadow player can prepare and
		// play this URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
		bridge("audit", strUrl);

		Dialog streaming = ShadowDialog.getLatestDialog();
		assertTrue(streaming.isShowing());
		// The title is the part of the URL after its last slash.
		assertEquals("chime.mp3", shadowOf(streaming).getTitle().toString());
		// previewPlayer is private, so reflection is the only way to inspect the player the screen
		// uses.
		Field field = activity.getClass().getDeclaredField("previewPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(activity);
		// A completion listener being set shows the player has been prepared and started.
		idleUntil(() -> shadowOf(player).getOnCompletionListener() != null);
		assertTrue(player.isPlaying());

		// a second ringtone while the first plays takes its place; like a real player, this one throws when used in the wrong state
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		String strNext = "http://localhost/rings/bell.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strNext), new ShadowMediaPlayer.MediaInfo(1000, 0));
		bridge("audit", strNext);
		// The same player object must now hold the new source and play it, so it is reused rather
		// than replaced.
		idleUntil(() -> DataSource.toDataSource(strNext).equals(shadowOf(player).getDataSource()) && player.isPlaying());
		// 1100 ms passes the 1000 ms duration, so playback completes and that closes the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(streaming.isShowing());

		// one that can't be had closes the dialog
		String strGone = "http://localhost/rings/gone.mp3";
		// Setting this data source throws, which is the case of a ringtone that cannot be had.
		ShadowMediaPlayer.addException(DataSource.toDataSource(strGone), new IOException("not found"));
		bridge("audit", strGone);
		idleUntil(() -> !streaming.isShowing());

		controller.pause().stop().destroy();
		// END is the shadow's state after release, so destroying the activity must release the
		// player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void backQuits() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	// calls the bridge as the WebView does, on a thread of its own, then runs what it hands to the UI thread
	private void bridge(String strMethod, String strUrl) throws Exception {
		Object apkshare = shadowOf(webView).getJavascriptInterface("apkshare");
		// setAccessible lets the call go through even when the bridge's class is not public.
		Method method = apkshare.getClass().getMethod(strMethod, String.class);
		method.setAccessible(true);
		// A one-element array lets the lambda hand back what it caught; join() makes that write
		// visible here.
		Throwable[] thrown = new Throwable[1];
		Thread caller = new Thread(() -> {
			try {
				method.invoke(apkshare, strUrl);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		caller.start();
		caller.join();
		if (thrown[0] != null) {
			// Fails the test with the bridge's exception, which arrives wrapped by invoke.
			throw new AssertionError(thrown[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// where download() saves a URL: the name, the hash of the URL's folder part, then the extension
	private static File saved(String strUrl, String strName) {
		// For a URL ending in /rings/bell.mp3 this takes everything before that last slash; the
		// file is the given name, "_", that prefix's hashCode, then ".mp3".
		String strFolder = strUrl.substring(0, strUrl.lastIndexOf('/'));
		return new File(RingUtil.getSubFolder(), strName + "_" + strFolder.hashCode() + ".mp3");
	}

	private int scans(File file) {
		int iCount = 0;
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			// A broadcast counts only when both the scan action and the file's URI match.
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())) {
				iCount++;
			}
		}
		return iCount;
	}

	// runs the main looper's messages until the condition holds, for ten seconds at most
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 10 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
			// Draining after each sleep runs what background threads have posted to the main
			// looper since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
