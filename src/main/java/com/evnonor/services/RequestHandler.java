package com.evnonor.services;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Synchronous counterpart of the request code in I7A_RequestHandler. Every call blocks the calling
 * thread, and Android forbids network access on the main thread. Failures are logged and return
 * "".
 */
public class RequestHandler {

	private static final String TAG_RH = "RequestHandler";
	
	private static final String TYPE_GET = "GET";
	private static final String TYPE_POST = "POST";
		
	/**
	 * Realiza request a url mediante método GET
	 * @param url URL a obtener datos
	 * @param params Parámetros para request, esperando mediante HashMap
	 * @return Respuesta obtenida del servidor 
	 */
	public String getData(String url, HashMap<String, String> params) {
		return requestData(url, params, TYPE_GET);
	}
	
	/**
	 * Realiza request a url mediante método POST
	 * @param url URL a enviar dato/s
	 * @param params Parámetros para request, esperando mediante HashMap
	 * @return Respuesta obtenida del servidor 
	 */
	public String postData(String url, HashMap<String, String> params) {
		return requestData(url, params, TYPE_POST);
	}
	
	/**
	 * Realiza request a url mediante método solicitado GET o POST
	 * @param url URL a enviar dato/s
	 * @param params Parámetros para request, esperando mediante HashMap
	 * @param requestType Método que debe utilizar el request, POST o GET
	 * @return Respuesta obtenida del servidor 
	 */
	private String requestData(String url, HashMap<String, String> params, String requestType) {
		HttpURLConnection urlConnection = null;
		String result = "";
		String dataParams = "";
		
		try {
			// Joins pairs as key=value with "&" in HashMap iteration order, each part URL-encoded as UTF-8.
			if(params != null && params.size() != 0) {
				for(String key : params.keySet()) {
					if(!dataParams.equalsIgnoreCase(""))
						dataParams += "&";
					
					dataParams += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
				}
			}
			
			if(requestType.equals(TYPE_GET) && !"".equalsIgnoreCase(dataParams))
				url += "?"+dataParams;
			
			//create connection with URL
			URL urlPath = new URL(url);
			// No connect timeout is set, so the platform default applies; each wait for response
			// data is bounded at 25 seconds.
			urlConnection = (HttpURLConnection) urlPath.openConnection();
			urlConnection.setReadTimeout(25000);
			urlConnection.setRequestMethod(requestType);
			
			if(requestType.equals(TYPE_POST)) {
				urlConnection.setDoOutput(true); 
				DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
				writer.write(dataParams);
				writer.close();
				wr.close();
			}
			
			// Throws for status 400 and above, which makes the method return "".
			InputStream stream = urlConnection.getInputStream();
			result = getStringFromStream(stream);
						
		} catch(Exception e) {
			Log.e(TAG_RH, "Error requestData RequestHandler ::  || " +e.toString());
		} finally {
			if(urlConnection != null) urlConnection.disconnect();
		}
		
		return result;
	}
	
	/**
	 * Reads the whole stream as UTF-8 and closes it. A null stream gives "", and a read error
	 * returns the text read so far.
	 */
	public String getStringFromStream(InputStream stream) {
		if(stream == null) return "";
		
		StringBuilder builder = null;
		Reader reader = null;
		
		try {
			reader = new InputStreamReader(stream, "UTF-8");
			builder = new StringBuilder();
			
			char[] buffer = new char[1024];
			
			int readBytes;
			while((readBytes = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, readBytes);
			}
		} catch(Exception e) {
			Log.e(TAG_RH, "Error parsing string from stream" + e);
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(Exception ex) {
					Log.e(TAG_RH, "Error closing reader :: "+ex);
				}
			}
		}
		
		return builder != null? builder.toString() : "";
	}
}
