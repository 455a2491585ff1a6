/*
 * Hosts the home page in an HTML5WebView and, as it starts loading, sends the device's uid to a
 * registration check whose answer is only logged. newCheckRegRequest builds that check with the
 * activity as its listener, so requestSucceeded and requestFailed are its only outcomes here. The
 * back key and onDestroy defer to the web view, which owns the full-screen video view and its own
 * cleanup.
 */
package com.info7mobile.mq.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.evnonor.services.I7A_RequestHandler;
import com.evnonor.utils.AppUtils;
import com.evnonor.utils.Log;
import com.evnonor.views.HTML5WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Activity principal: muestra el sitio móvil en un HTML5WebView y verifica el registro del dispositivo.
 */
public class Appinfo7 extends Activity implements I7A_RequestHandler.OnRequestCompleteListener {

	private HTML5WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MyWebChromeClient.onProgressChanged muestra el progreso en la ventana
		requestWindowFeature(Window.FEATURE_PROGRESS);

		mWebView = new HTML5WebView(this);
		setContentView(mWebView.getLayout());
		mWebView.loadUrl(getString(R.string.home_url));

		HashMap<String, String> params = new HashMap<String, String>();
		// The uid is an MD5 hash of the telephony device id, or of ANDROID_ID when there is no
		// device id, as UtilsTest checks.
		params.put("uid", AppUtils.getUIDDeviceMD5(this));
		newCheckRegRequest().checkRegid(params);
	}

	/**
	 * Crea el request que verifica el registro, con Appinfo7 como listener.
	 * @return
	 */
	I7A_RequestHandler newCheckRegRequest() {
		// Whatever resultAsyncHandler returns is what result.getResult() later yields, so the
		// listener receives the parsed JSON answer.
		I7A_RequestHandler request = new I7A_RequestHandler(this) {
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler objResult) {
				return objResult.getResponseJsonObj();
			}
		};
		request.setMessage(R.string.check_reg_msg);
		request.setOnRequestCompleteListener(this);
		return request;
	}

	@Override
	public void requestSucceeded(I7A_RequestHandler.ResponseRequestHandler result, int requestId, HashMap<String, String> params, WeakReference<View> viewRef) {
		Log.i("Registro verificado :: %s", result.getResult());
	}

	@Override
	public void requestFailed(int errorCode) {
		Log.e("Error al verificar el registro :: %d", errorCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK con un video en pantalla completa solo lo cierra
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.inCustomView()) {
			mWebView.hideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mWebView.clean();
		super.onDestroy();
	}

	/**
	 * Abre la app lectora de QR mediante su intent de escaneo.
	 * @param context
	 */
	public static void openQRScanner(Context context) {
		// Throws ActivityNotFoundException when no installed app handles this action.
		context.startActivity(new Intent("com.google.zxing.client.android.SCAN"));
	}
}
