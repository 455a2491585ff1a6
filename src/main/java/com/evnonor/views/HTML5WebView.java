/*
 * Android WebView that builds its own layout, from an inflated screen with a progress bar and a
 * full-screen container, and puts itself inside it, so callers attach getLayout() rather than the
 * view itself. The Chrome client swaps the page for a full-screen custom view during HTML5 video,
 * and the mCustomView field is shared by that client, onKeyDown and inCustomView. The view client
 * intercepts every navigation: share-callback and share-bookmark URLs become native share intents
 * through ShareUtils, a QR reader URL opens the scanner, and anything else is loaded in place.
 * Downloads are handed to the system DownloadManager, and clean() ends the instance's use.
 */
package com.evnonor.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evnonor.utils.Log;
import com.evnonor.utils.ShareUtils;
import com.info7mobile.mq.main.Appinfo7;
import com.info7mobile.mq.main.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * WebView personalizado para manejar los videos en HTML5.
 */
public class HTML5WebView extends WebView implements DownloadListener {

	/**
	 * Shared by all instances; makes the inflated browser frame fill mLayout.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
		new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	private Context mContext;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private ProgressBar mContentViewProgressBar;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private MyWebChromeClient mWebChromeClient;
	private FrameLayout mLayout;
	private FrameLayout mBrowserFrameLayout;
	//Para las descargas de archivos
	private DownloadManager mDownloadManager;
	/**
	 * Id returned by DownloadManager.enqueue for the most recent download; it stays 0 until one
	 * starts.
	 */
	private long mDownloadReference;
	
	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {		
		mContext = context;
		// The context must be an Activity; any other Context fails this cast. The title and
		// progress callbacks cast it the same way.
		Activity a = (Activity) mContext;

		mLayout = new FrameLayout(context);

		mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(R.layout.custom_screen, null);
		mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
		mContentViewProgressBar = (ProgressBar) mBrowserFrameLayout.findViewById(R.id.main_content_loading);
		// mContentView will hold this WebView, and mCustomViewContainer, in the same inflated
		// frame, holds full-screen video views.
		mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);

		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		// Configuración
		@SuppressWarnings("deprecation")
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); 
		settings.setUseWideViewPort(true);
		// A wide viewport together with overview mode zooms pages out to fit the screen width on
		// first load.
		settings.setLoadWithOverviewMode(true);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// enable navigator.geolocation 
		settings.setDomStorageEnabled(true);
		// The geolocation setup is wrapped in a try so that a failure here is only logged and
		// initialisation still finishes.
		try {
			settings.setGeolocationEnabled(true);
			settings.setGeolocationDatabasePath(context.getFilesDir().getPath());
		} catch(Exception ex) {
			Log.e("Error enabling navigator.geolocation :: " + ex);
		}

		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		// Listener para eventos de especificos de las páginas
		setWebViewClient(new MyWebViewClient());
		setDownloadListener(this);
		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The WebView becomes a child of main_content inside mLayout, so it must not also be added
		// to another parent.
		mContentView.addView(this);
	}
	
	/**
	 * Obtiene el Layout usado para sobreponer vistas al WebView.
	 * @return
	 */
	public FrameLayout getLayout() {
		return mLayout;
	}
	
	/**
	 * Obtiene el DownloadReference.
	 * @return
	 */
	public long getDownloadReference() {
		return mDownloadReference;
	}
	
	/**
	 * Setea el DownloadReference.
	 * @param DownloadReference
	 */
	public void setDownloadReference(long DownloadReference) {
		this.mDownloadReference = DownloadReference;
	}
	
	/**
	 * Obtiene el DownloadManager.
	 * @return
	 */
	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}
	
	/**
	 * Setea el DownloadManager.
	 * @param downloadManager
	 */
	public void setDownloadManager(DownloadManager downloadManager) {
		this.mDownloadManager = downloadManager;
	}
		
	/**
	 * True while a full-screen video view is shown; a host can pair this with hideCustomView to
	 * close the video on Back.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}
	
	public void hideCustomView() {
		// This does nothing when no custom view is shown, because of the guard in
		// onHideCustomView.
		mWebChromeClient.onHideCustomView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is only taken over when no full-screen video is showing and history exists.
			if (mCustomView == null && canGoBack()) {
				WebBackForwardList mWebBackForwardList = copyBackForwardList();
				if (mWebBackForwardList != null && mWebBackForwardList.getCurrentIndex() > 0){
					String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();                  

					// For history [about:blank, article] at index 1, default handling runs instead
					// of going back to a blank page. For [home, article, other] at index 2, goBack
					// runs.
					if (mWebBackForwardList.getCurrentIndex() == 1 && historyUrl.contains("about:blank")) {                      
						return super.onKeyDown(keyCode, event);  
					}else{
						goBack();
						return true;      
					}
				}               
				// This is reached when the history copy is null or its index is 0 while canGoBack
				// is still true.
				goBack(); 
				return true;             
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Webchrome client
	 *
	 */
	private class MyWebChromeClient extends WebChromeClient {

		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			HTML5WebView.this.setVisibility(View.GONE);

			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// The view and callback are stored so onHideCustomView can later remove this view and
			// notify the page.
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {

			// The guard makes repeated hide calls harmless and stops a null callback from being
			// used.
			if (mCustomView == null)
				return;        

			// Hide the custom view.
			mCustomView.setVisibility(View.GONE);

			// Remove the custom view from its container.
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// This tells the page that full-screen playback ended, and only after the container is
			// cleared.
			mCustomViewCallback.onCustomViewHidden();

			HTML5WebView.this.setVisibility(View.VISIBLE);
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// The poster is decoded lazily once and reused on later calls; the same applies to the
			// progress view below.
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(
						getResources(), R.drawable.default_video_poster);
			}
			return mDefaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			((Activity) mContext).setTitle(title);
		}

		/**
		 * Page progress of 0..100 is scaled to the window's 0..10000 progress range; 50 becomes
		 * 5000.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The user's answer is passed with retain set to false, so the prompt appears again
			// for the same origin next time.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		    builder.setTitle("Location")
		           .setMessage(
		        		   String.format("La aplicación \"%s\" requiere la autorización para el uso "
		        				   		 + "de la localización. ¿Desea permitir el acceso a la aplicación?", origin))
		           .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		            	   callback.invoke(origin, true, false);
		               }
		           })
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int which) {
		            	   callback.invoke(origin, false, false);
		               }
		           }); 
		    AlertDialog ad = builder.create();
		    ad.show();
		}
		
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        // Returning true marks console messages as handled, so the WebView does not log them
	        // itself.
	        return true;
	    }
	}

	/**
	 * Webview client
	 *
	 */
	private class MyWebViewClient extends WebViewClient {

		//Para evitar un flickering de loads multiples de la web
		private boolean showWebViewInitialUse = true;
		// Reconocer el url según el callback de compartir WhatsApp
		private String waRegex = "^whatsapp:\\/\\/send\\?.+\\.whatsapp$"; //Url personalizado de la callback.
		//Adthis intent
		private String addthisWaShareRegex = "^http(s)?\\:\\/\\/www\\.addthis\\.com\\/bookmark\\.php\\?.+?s\\=whatsapp.+$";
		/**
		 * Each pattern is applied with String.matches to the whole URL; the three bookmark
		 * patterns differ only in the s= parameter that picks the target network.
		 */
		private String addthisFacebookShareRegex = "^http(s)?\\:\\/\\/www\\.addthis\\.com\\/bookmark\\.php\\?.+?s\\=facebook.+$";
		private String addthisTwitterShareRegex = "^http(s)?\\:\\/\\/www\\.addthis\\.com\\/bookmark\\.php\\?.+?s\\=twitter.+$";
		//Reconocer el url del Lector de QR
		private String qrReaderRegex = "^http(s)?\\:\\/\\/(m\\.)?info7\\.mx\\/lectorqr$";

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			// Only loads before the first finished page are hidden; this avoids flicker from
			// repeated initial loads.
			if (showWebViewInitialUse)
				webView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// El contenido ya no se muestra invisible.
			showWebViewInitialUse = false;
			// The progress bar is hidden after the first finished page and is never shown again by
			// this class.
			mContentViewProgressBar.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			super.onPageFinished(webView, url);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The share-callback text lies between "text=" and the trailing suffix and is
			// URL-decoded; if decoding fails or the text is empty, nothing is shared.
			if (url.matches(waRegex)) {
				//Extraer el texto del url
				String textCod = ShareUtils.extractTextFromWaShareUrl(url);
				String text = "";
				try {
					text = URLDecoder.decode(textCod, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					Log.e("Error decoding text from WA: %s", e.getMessage());
					text = "";
				}
				if(!"".equalsIgnoreCase(text)) { //Si se extrajo correctamente el texto
					//Mostrar compartir
					ShareUtils.shareWhatsApp(getContext(), text);
				}
			} else if (url.matches(qrReaderRegex)) { //se abre el lector de QR
				Appinfo7.openQRScanner(getContext());
			} else {
				//COMPARTIR con Addthis en WhatsApp
				if (url.matches(addthisWaShareRegex)) {
					String shareData[] = ShareUtils.extractDataFromAddthisShareUrl(url);
					shareData = ShareUtils.decodeDataFromUrlEncode(shareData);
					if(shareData != null) { //Si se extrajo correctamente la data
						ShareUtils.shareWhatsApp(getContext(), String.format("%s %s", shareData[0], shareData[1]));
					}
				}

				//COMPARTIR con Addthis en Facebook
				else if (url.matches(addthisFacebookShareRegex)) {
					String shareData[] = ShareUtils.extractDataFromAddthisShareUrl(url);
					shareData = ShareUtils.decodeDataFromUrlEncode(shareData);
					if(shareData != null) { //Si se extrajo correctamente la data
						// A false result means the target app is not installed, so the page loads
						// in the WebView instead. Errors inside the share call still return true
						// and show a toast instead.
						if(!ShareUtils.shareFacebookWithIntent(getContext(), String.format("%s %s", shareData[0], shareData[1]))) {
							view.loadUrl(url); // Opening in WebView in case we don't get the intent
						}
					} else {
						view.loadUrl(url); // Opening in WebView in case we don't get the intent
					}
				}

				//COMPARTIR con Addthis en Twitter
				else if (url.matches(addthisTwitterShareRegex)) {
					String shareData[] = ShareUtils.extractDataFromAddthisShareUrl(url);
					shareData = ShareUtils.decodeDataFromUrlEncode(shareData);
					if(shareData != null) { //Si se extrajo correctamente la data
						if(!ShareUtils.shareTwitterWithIntent(getContext(), String.format("%s %s", shareData[0], shareData[1]))) {
							view.loadUrl(url); // Opening in WebView in case we don't get the intent
						}
					} else {
						view.loadUrl(url); // Opening in WebView in case we don't get the intent
					}
				} else {
					// Since this method always returns true, the WebView never navigates on its
					// own, and plain links are loaded explicitly here.
					view.loadUrl(url);
				}

			}

			return true;
        }

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		try {
			Uri uri = Uri.parse(url);
			// A URI other than http or https makes this constructor throw, and the catch below
			// only logs it.
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription(getContext().getString(R.string.html5wv_download_msg)).setTitle(getContext().getString(R.string.html5wv_download_title));
			// Files go to the app's external Downloads directory, named from the url and headers.
			request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

			request.setVisibleInDownloadsUi(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			// The returned id is kept so a host can later query this download through
			// getDownloadReference and getDownloadManager.
			mDownloadReference = mDownloadManager.enqueue(request);
		} catch(Exception ex) {
			Log.e(ex.toString());
		}
	}

	public void clean() {
		// Loading is stopped before destroy; after this call the instance must not be reused.
		stopLoading();
		destroy();
		removeAllViews();
	}
}
