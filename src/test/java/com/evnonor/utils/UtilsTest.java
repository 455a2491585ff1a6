/*
 * Checks the helper classes under Robolectric by reading back what each call leaves behind:
 * started intents, the clipboard, toasts, telephony and network shadows, and captured log lines.
 * JUnit makes a fresh instance for every test method, so each test gets its own activity field.
 */
package com.evnonor.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 10, 11, 14 and 15: ShareUtils' email and clipboard, AppUtils, Log. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void shareMailOffersAChooserOverANewsOrEditorialEmail() {
		ShareUtils.shareMail(activity, "Lluvias en Monterrey", 12345, false);
		// getNextStartedActivity removes the oldest unread intent, so the intent from the second
		// shareMail below is read by the next call.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Compartir por correo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("Noticia: Lluvias en Monterrey", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://web.info7.mx/a/noticia/12345", email.getStringExtra(Intent.EXTRA_TEXT));

		ShareUtils.shareMail(activity, "Opinión", 7, true);
		email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The boolean picks the path: false gives /a/noticia/ and true gives /a/editorial/, and
		// the id follows either one.
		assertEquals("https://web.info7.mx/a/editorial/7", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copyToClipboardPutsTheLinkThereAndSaysSo() {
		ShareUtils.copyToClipboard(activity, 12345, false);
		ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertEquals("Enlace de la noticia", clip.getDescription().getLabel());
		assertEquals("https://web.info7.mx/a/noticia/12345", clip.getItemAt(0).getText());
		assertEquals("Enlace copiado al portapapeles", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomHasExactlyTheDigitsAsked() {
		// Nine digits is the most tried, one below the ten an int can hold. A hundred draws per
		// length give a result of the wrong length many chances to surface.
		for (int digits = 1; digits <= 9; digits++) {
			for (int i = 0; i < 100; i++) {
				assertEquals(digits, Integer.toString(AppUtils.getRandom(digits)).length());
			}
		}
	}

	@Test
	public void uidIsTheMd5OfTheDeviceIdElseOfAndroidId() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		assertEquals("af2d48f2495881aed1737bb21017f9b6", AppUtils.getUIDDeviceMD5(activity));
		// With the device id cleared, the uid falls back to ANDROID_ID, so the second hash comes
		// from that value.
		shadowOf(tm).setDeviceId(null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", AppUtils.getUIDDeviceMD5(activity));
	}

	@Test
	public void internetFollowsTheActiveNetwork() {
		assertTrue(AppUtils.isInternetEnabled(activity));
		// Robolectric starts with an active network, and a null active NetworkInfo must read as no
		// internet.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(AppUtils.isInternetEnabled(activity));
	}

	/**
	 * hdpi is 1.5 px per dp, which turns 600 x 960 dp into those pixels. The diagonal is
	 * sqrt(3.75² + 6²) = sqrt(50.06) ≈ 7.075, which is within 0.01 of 7.08.
	 */
	@Test
	@Config(qualifiers = "w600dp-h960dp-hdpi")
	public void tabletSizeIsTheScreenDiagonalInInches() {
		// 900 x 1440 px at 240 dpi: 3.75 x 6 inches
		assertEquals(7.08, AppUtils.tabletSize(activity), 0.01);
	}

	@Test
	public void validUrlTellsWebUrlsApart() {
		assertTrue(AppUtils.validUrl("https://m.info7.mx/nota/1"));
		assertFalse(AppUtils.validUrl("no es una url"));
	}

	@Test
	public void logWritesOnlyErrorsFormattedOrRaw() {
		// Cleared first so output from other tests does not count toward the four entries below.
		ShadowLog.clear();
		// Verbose, debug and info calls leave nothing under the info7mx tag, so all four entries
		// come from the error calls.
		Log.v("v");
		Log.d("d");
		Log.i("i");
		Log.e("Nota %d de %s", 3, "hoy");
		// One argument short: this single call yields two entries, first the one carrying the
		// exception and then the unformatted message.
		Log.e("Nota %d de %s", 3);
		// An argument of the wrong type yields only the unformatted message, with no exception
		// entry.
		Log.e("Nota %d", "tres");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("info7mx");
		assertEquals("Nota 3 de hoy", logs.get(0).msg);
		// a missing argument logs the exception, then the raw message
		assertNotNull(logs.get(1).throwable);
		assertEquals("Nota %d de %s", logs.get(2).msg);
		assertEquals("Nota %d", logs.get(3).msg);
		assertEquals(4, logs.size());
	}
}
