/*
 * Runs one HTTP GET or POST, or one local file read, on a background thread and turns the text it
 * gets into the kind of value chosen by type_response. A subclass's resultAsyncHandler then builds
 * a result from it, still on that background thread. Back on the UI thread, the optional progress
 * dialog is dismissed and the registered listener is told of success or failure. A request method
 * such as checkRegid fills the shared fields pathRequest, type_request, type_response and params,
 * and then calls execute() at once. The message, dialog flags, listener and viewRef must therefore
 * be set before that call. requestData records a connection error in errorRequest on the
 * background thread, and onPostExecute reads it afterwards.
 */
package com.evnonor.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evnonor.utils.AppUtils;
import com.info7mobile.mq.main.R;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class I7A_RequestHandler extends AsyncTask<Void, Integer, I7A_RequestHandler.ResponseRequestHandler> {

    private final String BASE_URL_CIT = "http://partner.example/";
    private final String PATH_I7_SERVICES = "app_services/";
    private final String BASE_URL_INFO7 = System.getProperty("services.url", "https://services.example/");
    private final String PATH_SERVICES_I7 = "services/apps/android/";
    private static final String TAG_I7ARH = "I7A_RequestHandler";

    private static final String TYPE_GET = "GET";
    private static final String TYPE_POST = "POST";
    private static final String TYPE_LOCAL_FILE = "local_file";

    /**
     * Chooses the parse branch in doInBackground; any other value, such as the initial -1, ends as
     * RESULT_UNKNOWN_TYPE.
     */
    private static final int TYPE_JSON_OBJECT = 1;
    private static final int TYPE_JSON_ARRAY = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_INTEGER = 4;

    /**
     * Result codes stored in ResponseRequestHandler.resultCode and passed to requestFailed;
     * RESULT_NO_INTERNET comes only from checkRegid, before any task runs.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NULL = 1;
    private static final int RESULT_ERROR_PARSING = 2;
    private static final int RESULT_ERROR_REQUEST = 3;
    private static final int RESULT_UNKNOWN_TYPE = 4;
    private static final int RESULT_NO_INTERNET = 99;

    /**
     * Values of errorRequest, which requestData picks from the exception type.
     */
    private static final int ERROR_REQUEST_SOCKET = 1;
    private static final int ERROR_REQUEST_CONNECT = 2;

    /**
     * Shown in the progress dialog, so it must be set before execute() runs onPreExecute.
     */
    private String message = "";
    private String pathRequest = "";
    private File fileRequest = null;

    /**
     * Sent with the request and handed back unchanged to requestSucceeded.
     */
    private HashMap<String, String> params;

    /**
     * Stays empty unless a request method sets it; with no match, doInBackground requests nothing
     * and the result ends as RESULT_NULL.
     */
    private String type_request = "";

    private int type_response = -1;

    /**
     * -1 means requestData recorded no connection error.
     */
    private int errorRequest = -1;

    private Context context;
    private ProgressDialog progressDialog;

    private OnRequestCompleteListener listener;
    private boolean showMessageDialog = true;
    private boolean showMessageCancelable = true;

    /**
     * Never read here; only passed through to requestSucceeded, and its referent may already be
     * cleared by then.
     */
    private WeakReference<View> viewRef = null;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Looks the string up through the constructor's context.
     */
    public void setMessage(int resId) {
        message = context.getResources().getString(resId);
    }

    public boolean isShowMessageDialog() {
        return showMessageDialog;
    }

    public void setShowMessageDialog(boolean showMessageDialog) {
        this.showMessageDialog = showMessageDialog;
    }

    public boolean isShowMessageCancelable() {
        return showMessageCancelable;
    }

    public void setShowMessageCancelable(boolean showMessageCancelable) {
        this.showMessageCancelable = showMessageCancelable;
    }

    public void setOnRequestCompleteListener(OnRequestCompleteListener listener) {
        this.listener = listener;
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }

    public void setViewRef(WeakReference<View> viewRef) {
        this.viewRef = viewRef;
    }

    /**
     * Interfaz para retornar resultado de forma asíncrona del request
     */
    public interface OnRequestCompleteListener {
        /**
         * requestId receives the result code, which on this path is always RESULT_OK.
         */
        void requestSucceeded(ResponseRequestHandler result, int requestId, HashMap<String, String> params, WeakReference<View> viewRef);

        /**
         * Gets a RESULT_* code; on a connect or socket error onPostExecute first forces
         * RESULT_ERROR_REQUEST.
         */
        void requestFailed(int errorCode);
    }

    /**
     * Clase interna que regresa objeto genérico con el resultado del request
     */
    public class ResponseRequestHandler {

        /**
         * Only the slot that matches the response type is filled; the other slots keep their
         * defaults of null, "" or 0.
         */
        private int _typeResponse = -1;

        private JSONObject joResponse = null;
        private JSONArray jaResponse = null;

        private String sResponse = "";
        private int iResponse = 0;

        /**
         * Stays -1 until doInBackground stores one of the RESULT_* codes.
         */
        private int resultCode = -1;

        /**
         * Holds whatever resultAsyncHandler returned, so the listener reads the subclass's value
         * here.
         */
        private Object result;

        public ResponseRequestHandler(int type_response) {
            this._typeResponse = type_response;
        }

        public void setResponse(JSONObject jo) {
            this.joResponse = jo;
        }

        public void setResponse(JSONArray ja) {
            this.jaResponse = ja;
        }

        public void setResponse(String s) {
            this.sResponse = s;
        }

        public void setResponse(int i) {
            this.iResponse = i;
        }

        public JSONObject getResponseJsonObj() {
            return joResponse;
        }

        public JSONArray getResponseJsonArr() {
            return jaResponse;
        }

        public String getResponseString() {
            return sResponse;
        }

        public int getResponseInt() {
            return iResponse;
        }

        public int getTypeResponse() {
            return _typeResponse;
        }

        public void setTypeResponse(int _typeResponse) {
            this._typeResponse = _typeResponse;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    /**
     * The context is kept for the dialog, toasts, string lookup and the connectivity check.
     */
    public I7A_RequestHandler(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // When showMessageDialog is false, progressDialog stays null and onPostExecute dismisses
        // nothing.
        if (isShowMessageDialog()) {
            progressDialog = ProgressDialog.show(context, "", this.message, true, true);
            // show() is called as cancelable, so this call is what actually applies
            // showMessageCancelable.
            progressDialog.setCancelable(this.showMessageCancelable);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling with true interrupts the background thread, and the isCancelled
                    // checks then skip both parsing and the listener.
                    I7A_RequestHandler.this.cancel(true);
                }
            });
        }
    }

    @Override
    protected ResponseRequestHandler doInBackground(Void... params) {

        // The result starts typed from type_response, with resultCode still -1.
        ResponseRequestHandler objResult = new ResponseRequestHandler(this.type_response);

        String dataResponse = "";

        try {
            if (this.type_request.equals(TYPE_POST)) {
                //request via POST method
                dataResponse = postData(this.pathRequest, this.params);
            } else if (this.type_request.equals(TYPE_GET)) {
                //request via GET method
                dataResponse = getData(this.pathRequest, this.params);
            } else if (this.type_request.equals(TYPE_LOCAL_FILE) && this.fileRequest != null) {
                //request for local file
                dataResponse = getLocalFile(this.fileRequest);
            }

        } catch (Exception ex) {
            Log.e(TAG_I7ARH, "error doInBackground :: " + ex);
            objResult.setResultCode(RESULT_ERROR_REQUEST);
        }

        // requestData and getLocalFile catch their own exceptions and return an empty string. A
        // failed connection, an HTTP error status or a missing file therefore ends here as
        // RESULT_NULL; onPostExecute turns the request errors that requestData records (connect,
        // socket, timeout, HTTP status) into RESULT_ERROR_REQUEST.
        // Parsing is skipped once the task is cancelled.
        if (!dataResponse.equalsIgnoreCase("") && objResult.getResultCode() != RESULT_ERROR_REQUEST && !isCancelled()) {

            // Each branch sets resultCode, so no result leaves this switch at -1.
            switch (this.type_response) {
                case TYPE_JSON_OBJECT:

                    JSONObject jo;

                    try {
                        jo = new JSONObject(dataResponse);
                    } catch (Exception ex) {
                        Log.e(TAG_I7ARH, "Error al parsear jsonObject :: " + ex);
                        jo = null;
                    }

                    if (jo != null) {
                        objResult.setResponse(jo);
                        objResult.setResultCode(RESULT_OK);
                    } else {
                        objResult.setResultCode(RESULT_ERROR_PARSING);
                    }
                    break;

                case TYPE_JSON_ARRAY:

                    JSONArray ja;

                    try {
                        ja = new JSONArray(dataResponse);
                    } catch (Exception ex) {
                        Log.e(TAG_I7ARH, "Error al parsear jsonArray :: " + ex);
                        ja = null;
                    }

                    if (ja != null) {
                        objResult.setResponse(ja);
                        objResult.setResultCode(RESULT_OK);
                    } else {
                        objResult.setResultCode(RESULT_ERROR_PARSING);
                    }
                    break;

                case TYPE_STRING:

                    objResult.setResponse(dataResponse);
                    objResult.setResultCode(RESULT_OK);

                    break;

                case TYPE_INTEGER:

                    // parseInt does not trim, so "42" gives 42 but " 42\n" fails and ends as
                    // RESULT_ERROR_PARSING.
                    try {
                        objResult.setResponse(Integer.parseInt(dataResponse));
                        objResult.setResultCode(RESULT_OK);
                    } catch (Exception ex) {
                        Log.e(TAG_I7ARH, "Error al parsear integer :: " + ex);
                        objResult.setResultCode(RESULT_ERROR_PARSING);
                    }

                    break;

                // The type is only checked after a non-empty body has arrived.
                default:
                    objResult.setResultCode(RESULT_UNKNOWN_TYPE);
                    break;
            }

            // Called after every branch, parse errors and unknown types included, so the subclass
            // must check getResultCode itself.
            objResult.setResult(resultAsyncHandler(objResult));
        } else {
            // A non-empty body that arrives after cancellation also lands here, without calling
            // resultAsyncHandler.
            if (RESULT_ERROR_REQUEST != objResult.getResultCode())
                objResult.setResultCode(RESULT_NULL);
        }

        return objResult;
    }

    @Override
    protected void onPostExecute(ResponseRequestHandler result) {
        super.onPostExecute(result);

        // The dialog may already be closed when the user cancelled it, hence the isShowing check.
        if (isShowMessageDialog()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // A cancelled task tells the listener nothing.
        if (isCancelled()) {
            return;
        }

        if (listener != null && result.getResultCode() == RESULT_OK) {
            listener.requestSucceeded(result, result.getResultCode(), params, viewRef);
        } else if (listener != null) {
            // With errorRequest still -1, the code from doInBackground (RESULT_NULL,
            // RESULT_ERROR_PARSING or RESULT_UNKNOWN_TYPE) reaches the listener unchanged.
            switch (errorRequest) {
                case ERROR_REQUEST_CONNECT:
                    Toast.makeText(context, R.string.error_request_msg, Toast.LENGTH_LONG).show();
                    result.setResultCode(RESULT_ERROR_REQUEST);
                    break;
                case ERROR_REQUEST_SOCKET:
                    Toast.makeText(context, R.string.error_request_msg, Toast.LENGTH_LONG).show();
                    result.setResultCode(RESULT_ERROR_REQUEST);
                    break;
            }
            listener.requestFailed(result.getResultCode());
        }
    }

    /**
     * Realiza request a url mediante método GET
     *
     * @param url    URL a obtener datos
     * @param params Parámetros para request, esperando mediante HashMap
     * @return Respuesta obtenida del servidor
     */
    public String getData(String url, HashMap<String, String> params) {
        return requestData(url, params, TYPE_GET);
    }

    /**
     * Realiza request a url mediante método POST
     *
     * @param url    URL a enviar dato/s
     * @param params Parámetros para request, esperando mediante HashMap
     * @return Respuesta obtenida del servidor
     */
    public String postData(String url, HashMap<String, String> params) {
        return requestData(url, params, TYPE_POST);
    }

    /**
     * Realiza request a url mediante método solicitado GET o POST
     *
     * @param url         URL a enviar dato/s
     * @param params      Parámetros para request, esperando mediante HashMap
     * @param requestType Método que debe utilizar el request, POST o GET
     * @return Respuesta obtenida del servidor
     */
    private String requestData(String url, HashMap<String, String> params, String requestType) {
        HttpURLConnection urlConnection = null;
        String result = "";
        String dataParams = "";

        try {
            // Joins pairs as key=value with "&" in HashMap iteration order, so {a=1, b=2} may
            // yield "a=1&b=2" or "b=2&a=1". Keys and values are URL-encoded as UTF-8.
            if (params != null && params.size() != 0) {
                // For example {k="a b"} gives "k=a+b", because URLEncoder writes a space as "+".
                for (String key : params.keySet()) {
                    if (!dataParams.equalsIgnoreCase("")) {
                        dataParams += "&";
                    }
                    dataParams += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                }
            }

            // Appends the query only when there are parameters, and adds "?" even if the URL
            // already contains one.
            if (requestType.equals(TYPE_GET) && !"".equalsIgnoreCase(dataParams)) {
                url += "?" + dataParams;
            }

            //create connection with URL
            URL urlPath = new URL(url);
            urlConnection = (HttpURLConnection) urlPath.openConnection();
            urlConnection.setRequestMethod(requestType);
            // Bounds connecting and each wait for response data, at 25 seconds.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);

            if (requestType.equals(TYPE_POST)) {
                // For POST the parameters become the body rather than the URL; closing the writer
                // flushes it before the response is read.
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                writer.write(dataParams);
                writer.close();
                wr.close();
            }

            // For an HTTP error status this throws instead of returning a stream, so no error body
            // is read.
            InputStream stream = urlConnection.getInputStream();
            result = getStringFromStream(stream);

        } catch (Exception e) {
            // An unreachable server is a connect error; any other I/O failure, a timeout or an HTTP
            // status of 400 and above included, is a socket error.
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                errorRequest = ERROR_REQUEST_CONNECT;
            } else if (e instanceof IOException) {
                errorRequest = ERROR_REQUEST_SOCKET;
            }
            Log.e(TAG_I7ARH, "Error requestData RequestHandler ::  || " + e.toString());
        } finally {
            // Runs on success and on failure, so the connection is released in both cases.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    private String getLocalFile(File localFile) {
        String result = "";

        try {
            // The stream is closed inside getStringFromStream when it closes its reader; a missing
            // file is caught below and gives "".
            InputStream stream = new FileInputStream(localFile);
            result = getStringFromStream(stream);
        } catch (Exception ex) {
            Log.e(TAG_I7ARH, "Error getLocalFile :: " + ex);
        }

        return result;
    }

    public String getStringFromStream(InputStream stream) {
        // Decodes the stream as UTF-8 and closes it through the reader.
        if (stream == null) return "";

        StringBuilder builder = null;
        Reader reader = null;

        try {
            reader = new InputStreamReader(stream, "UTF-8");
            builder = new StringBuilder();

            // Reads up to 1024 chars per call; if a read fails partway, the text read so far is
            // still returned.
            char[] buffer = new char[1024];

            int readBytes;
            while ((readBytes = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, readBytes);
            }
        } catch (Exception e) {
            Log.e(TAG_I7ARH, "Error parsing string from stream" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    Log.e(TAG_I7ARH, "Error closing reader :: " + ex);
                }
            }
        }

        // builder is null only when the reader could not be created.
        return builder != null ? builder.toString() : "";
    }

    /**
     * Realiza request para validar el registration id (regId)
     *
     * @param params Parámetros para request
     */
    public void checkRegid(HashMap<String, String> params) {

        this.params = params;

        // The base URL comes from the system property services.url, or its default when the
        // property is unset.
        this.pathRequest = this.BASE_URL_INFO7 + this.PATH_SERVICES_I7 + "check_reg.php";
        this.type_request = TYPE_POST;
        this.type_response = TYPE_JSON_OBJECT;
        // With no connectivity the task never runs, so there is no dialog and no onPreExecute.
        if (checkInternet()) {
            this.execute();
        } else if (listener != null) {
            // Reported on the calling thread before any request, and only if a listener is already
            // set.
            listener.requestFailed(RESULT_NO_INTERNET);
        }
    }

    private boolean checkInternet() {
        // Delegates the check to AppUtils using the constructor's context.
        return AppUtils.isInternetEnabled(context);
    }

    /**
     * Esta función es realizada antes de retornar mediante interface el resultado
     */
    public abstract Object resultAsyncHandler(ResponseRequestHandler objResult);
}
