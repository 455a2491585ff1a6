/*
 * Static helpers that read device and environment facts from a Context or their arguments: network
 * connectivity, random numbers of a fixed digit count, a hashed device identifier, the physical
 * screen diagonal and URL validation. None of them keeps state between calls. The identifier path
 * runs getUIDDeviceMD5, then getUIDDevice, then md5. Failures inside md5, tabletSize and validUrl
 * are logged through the project's Log wrapper and turned into an empty string, zero or false
 * instead of being thrown.
 */
package com.evnonor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.security.MessageDigest;
import java.util.Random;

/**Clase de utilidades
 *
 */
@SuppressLint("DefaultLocale")
public class AppUtils {

	public static boolean isInternetEnabled(Context context){
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected; a missing network
		// and a connecting one both give false.
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Obtiene un número entero aleatorio de lengthDigits dígitos
	 * @param lengthDigits
	 * @return
	 */
	public static int getRandom(int lengthDigits) {
		Random random = new Random();
		// Requires lengthDigits >= 1. For 3 digits, max is 100 and nextInt(900) + 100 yields
		// 100..999, so the result always has exactly lengthDigits digits.
		int max = (int) Math.pow(10, lengthDigits-1);
		return random.nextInt(9 * max) + max;
	}
	
	/**
	 * Obtiene el UID del dispositivo android
	 * @param context
	 * @return
	 */
	 private static String getUIDDevice(Context context) {
		    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context
		      .TELEPHONY_SERVICE);
		    // The telephony device id is preferred; without it the per-device ANDROID_ID setting
		    // is used.
		    if (tm != null) {
		      if (tm.getDeviceId() != null)
		        return tm.getDeviceId();
		    }
		    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		  }
	 
	/**
	 * Obtiene el MD5 del string
	 * @param value
	 * @return
	 */
	private static String md5(final String value) {  
		char[] hexDigits = "0123456789abcdef".toCharArray();          
	  
		try {  
			final MessageDigest digest = MessageDigest.getInstance("MD5");  
		    digest.update(value.getBytes());  
		    final byte[] bytes = digest.digest();  
		    final StringBuilder sb = new StringBuilder(2 * 16);  
		    for (final byte b : bytes) {  
		        // The mask is applied before the shift, so negative bytes still map to 0..15; byte
		        // 0xA5 becomes "a" then "5", and 16 digest bytes give 32 hex characters.
		        sb.append(hexDigits[(b & 0xf0) >> 4]);  
		        sb.append(hexDigits[b & 0x0f]);  
		    }  
		    return sb.toString();  
		} catch (final Exception ex) {  
			Log.e("Error al obtener el MD5 del string :: %s", ex.getMessage());  
			return "";  
		}
	}
	
	/**
	 * Obtiene el uid vinculado al dispositivo, convertido a md5 
	 * @param context
	 * @return
	 */
	public static String getUIDDeviceMD5(Context context) {
		return md5(getUIDDevice(context));
	}
	
	/**
	 * Obtiene el tamaño de pantalla de la Tablet
	 * @return
	 */
	@SuppressWarnings("deprecation")	
	public static double tabletSize(Context context){
		double size = 0;
		try { // Compute screen size
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch gives inches per side. For 1200x1920 px at 240 dpi,
			// the sides are 5 and 8 inches and the diagonal is sqrt(25+64), about 9.43.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			size = Math.sqrt( Math.pow( screenWidth, 2 ) + Math.pow( screenHeight, 2 ) );				
		} catch(Throwable t){
			Log.e("Error en tabletSize :: %s", t.getMessage());
		}

		return size;
	}
	
	public static boolean validUrl(String url) {
		try {
			// A null url throws inside matcher and ends up as false.
			return Patterns.WEB_URL.matcher(url).matches();
		} catch (Exception e) {
			Log.e("Exception validating url :: %s", e.getMessage());
			return false;
		}
	}
}
