package com.evnonor.utils;

import java.util.MissingFormatArgumentException;

/**
 * Wrapper para el logeo
 */
public class Log {

	private static final String TAG = "info7mx";

	public static void v(String msg, Object... args) {
		
	}
	
	public static void d(String msg, Object... args) {

	}
	
	public static void i(String msg, Object... args) {
		
	}
	
	/**
	 * Only e writes anything; v, d and i discard their input. A bad format falls back to the raw
	 * message.
	 */
	public static void e(String msg, Object... args) {
		try { 
			// Imprimir el msg formateado
			android.util.Log.e(TAG, String.format(msg, args));
		} catch (MissingFormatArgumentException ex) {
			android.util.Log.e(TAG, "info7mx.Log", ex);
			// Imprimir el msg sin formatear si hay error en la lista de argumentos
			android.util.Log.e(TAG, msg);
		} catch (Exception ex) {
			android.util.Log.e(TAG, msg);
		}
	}

	public static void e(String msg, Throwable throwable) {
		android.util.Log.e(TAG, msg, throwable);
	}
}
