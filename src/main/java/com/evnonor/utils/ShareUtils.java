package com.evnonor.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.info7mobile.mq.main.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase ShareUtils
 */
public class ShareUtils {
	
	public final static String BASE_SHARE_NEW_URL = "https://web.info7.mx/a/noticia/";
	public final static String BASE_SHARE_NEW_URL_EDITORIAL = "https://web.info7.mx/a/editorial/";
	private static final String TAG = "ShareUtils";
	
	/**
	 * Comparte una noticia por correo electrónico.
	 * @param context
	 * @param newTitle
	 * @param newId
	 */
	public static void shareMail(Context context, String newTitle, int newId, boolean isEditorial) {
		Resources res = context.getResources();
		String shareURL = isEditorial ? BASE_SHARE_NEW_URL_EDITORIAL : BASE_SHARE_NEW_URL;
		// The id becomes the last path segment, e.g. 12345 is appended directly after the trailing
		// slash.
		shareURL += Integer.toString(newId);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_email_subject, newTitle));
		emailIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
		context.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.share_email_title)));
	}
	
	/**
	 * Comparte una URL en WhatsApp
	 * @param context
	 * @param url
	 * @return
	 */
	public static boolean shareWhatsApp(Context context, String url) {
		try {
			Intent whatsappIntent = new Intent(Intent.ACTION_SEND);            	
			whatsappIntent.setType("text/plain");
			whatsappIntent.putExtra(Intent.EXTRA_TEXT, url);
			
			if (ShareUtils.hasWhatsappInstalled(context))
				context.startActivity(ShareUtils.appendWhatsappAppToIntent(context, whatsappIntent));
			else {
				Toast.makeText(context, R.string.share_whatsapp_install, Toast.LENGTH_SHORT).show();
				// If no store app can open this URI, startActivity throws and the catch below
				// shows the error toast.
				Uri marketUri = Uri.parse("market://details?id=com.whatsapp");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                context.startActivity(marketIntent);
			}			
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Error al compartir en WhatsApp :: " + ex.getMessage());
			Toast.makeText(context, R.string.share_new_error, Toast.LENGTH_LONG).show();
		}
		// Always true, including after the store fallback or a caught error.
		return true;
	}
	

    /**
     * Share with Facebook (Apps Installed)
     * @param context
     * @param shareBody
     * @return
     */
    public static boolean shareFacebookWithIntent(Context context, String shareBody) {
        try {
            Intent facebookIntent = new Intent(android.content.Intent.ACTION_SEND);
            facebookIntent.setType("text/plain");
            facebookIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            if (hasFacebookInstalled(context)) {
                context.startActivity(ShareUtils.appendFacebookAppToIntent(context, facebookIntent));
            } else {
                // False only when Facebook is not found, letting the caller load the page instead;
                // an exception still returns true.
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error al compartir en WhatsApp :: " + e.getMessage());
            Toast.makeText(context, R.string.share_new_error, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Share with Twitter (Apps Installed)
     * @param context
     * @param shareBody
     * @return
     */
	public static boolean shareTwitterWithIntent(Context context, String shareBody) {
		try {
			Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
			twitterIntent.setType("text/plain");
			twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

			if (hasTwitterInstalled(context)) {
				context.startActivity(ShareUtils.appendTwitterAppToIntent(context, twitterIntent));
			} else {
				// Same contract: false only when Twitter is not found.
				return false;
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, "Error al compartir en WhatsApp :: " + e.getMessage());
			Toast.makeText(context, R.string.share_new_error, Toast.LENGTH_LONG).show();
		}
		return true;
	}

	/**
	 * Copiar URL compartir al cortapapeles
	 * @param context
	 * @param newId
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, int newId, boolean isEditorial) {
		String shareURL = isEditorial ? BASE_SHARE_NEW_URL_EDITORIAL : BASE_SHARE_NEW_URL;
		shareURL += Integer.toString(newId);
		//Mostrar toast
		Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
		//Copiar al cortapapeles el link de la nota
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(context.getResources().getString(R.string.copied_text), shareURL);
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Extrae el texto de una URL de WhatsApp
	 * @param url
	 * @return
	 */
	public static String extractTextFromWaShareUrl(String url) {
		// Group 1 is everything after "text=" up to the last ".X.whatsapp" tail, still
		// URL-encoded: "text=a.b.c.whatsapp" yields "a.b". No match gives an empty string.
		Pattern p = Pattern.compile("(?<=text=)(.+)\\..+?\\.whatsapp");
		Matcher m = p.matcher(url);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	
	/**
	 *
	 * Extrae el texto de una URL de addthis.
	 *
	 * @param url
	 * @return grupo[0] = titulo, grupo[1] = url
	 */
	public static String[] extractDataFromAddthisShareUrl(String url) {
		String[] shareData = null;
		// Requires url= before title= and a following &ate= parameter. Group 1 is the url value
		// and group 2 the title, both still encoded. Returns null when the pattern does not match.
		Pattern p = Pattern.compile("^http(?:s)?\\:\\/\\/(?:www\\.addthis\\.com\\/bookmark\\.php\\?).+?(?<=url\\=)(.+?)(?:&title\\=)(?<=title\\=)(.+?)(?:&ate\\=).+$");
		Matcher m = p.matcher(url);
		if (m.find()) {
			// Stored in reverse of group order: index 0 is the title, index 1 the url.
			shareData = new String[2];
			shareData[0] = m.group(2);
			shareData[1] = m.group(1);
		}
		return shareData;
	}
	
	/**
	 * Decodifica del tipo application/x-www-form-urlencoded al texto en UTF-8
	 * @param text
	 * @return
	 */
	public static String[] decodeDataFromUrlEncode(String[] text) {
		// Decodes in place, so the caller's array is changed and returned. Null passes through,
		// and an entry that fails to decode becomes empty.
		if (text!=null) {
			for(int x=0; x<text.length; x++) {
				try {
					text[x] = URLDecoder.decode(text[x], "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					Log.e("Error decoding data: %s", e.getMessage());
					text[x] = "";
				}
			}
		}
		return text;
	}
	
	/**
	 * Verifica si WhatsApp esta instalado en el equipo.
	 * @param context
	 * @return
	 */
	private static boolean hasWhatsappInstalled(Context context) {
		return ShareUtils.hasAppInstalled(context, "com.whatsapp");
	}

	/**
	 * Verifica si Twitter esta instalado en el equipo.
	 * @param context
	 * @return
	 */
	private static boolean hasTwitterInstalled(Context context) {
		return ShareUtils.hasAppInstalled(context, "com.twitter");
	}

	/**
	 * Verifica si Facebook esta instalado en el equipo.
	 * @param context
	 * @return
	 */
	private static boolean hasFacebookInstalled(Context context) {
		return ShareUtils.hasAppInstalled(context, "com.facebook");
	}

	/**
	 * Verifica si una app se encuentra instalada en el dispositivo.
	 * @param context
	 * @param appPackageName
	 * @return
	 */
	private static boolean hasAppInstalled(Context context, String appPackageName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		boolean hasInstalled = false;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		
		// An app counts as installed when one of the plain-text ACTION_SEND handlers has a package
		// starting with the prefix, so any package under that name matches.
		List<ResolveInfo> handlers = pm.queryIntentActivities(sendIntent, 0);
		for(ResolveInfo info : handlers)
			if (info.activityInfo.packageName.startsWith(appPackageName)) {
				hasInstalled = true;
				break;
			}
		
		return hasInstalled;
	}

	/**
	 * Adjunta el componente que ejecuta WhatsApp al intent especificado.
	 * @param context
	 * @param whatsappIntent
	 * @return
	 */
	private static Intent appendWhatsappAppToIntent(Context context, Intent whatsappIntent) {
		return appendAppHandlerToIntent(context, whatsappIntent, "com.whatsapp");
	}

	/**
	 * Adjunta el componente que ejecuta Twitter al intent especificado.
	 * @param context
	 * @param twitterIntent
	 * @return
	 */
	private static Intent appendTwitterAppToIntent(Context context, Intent twitterIntent) {
		return appendAppHandlerToIntent(context, twitterIntent, "com.twitter");
	}

	/**
	 * Adjunta el componente que ejecuta Facebook al intent especificado.
	 * @param context
	 * @param facebookIntent
	 * @return
	 */
	private static Intent appendFacebookAppToIntent(Context context, Intent facebookIntent) {
		return appendAppHandlerToIntent(context, facebookIntent, "com.facebook");
	}

	/**
	 * Adjunta el componente que controla la aplicacion al intent indicado.
	 * @param context
	 * @param intent
	 * @return
	 */
	private static Intent appendAppHandlerToIntent(Context context, Intent intent, String appPackageName) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
		for(ResolveInfo info : handlers) {
            if (info.activityInfo.packageName.startsWith(appPackageName)){
				// The first matching handler wins and is set as the explicit component, so no
				// chooser appears. With no match the intent returns unchanged.
				ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// setFlags replaces any flags already on the intent; NEW_TASK lets a non-Activity
				// context start it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(name);
				break;
			}
        }

		return intent;
	}
}
