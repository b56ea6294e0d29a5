/*
 * Posts a receipt's app id, transaction id and sign data as JSON to a billing verification
 * endpoint over HTTPS in the background, then reports back on the main thread. The constructor
 * picks the development or release host and builds the request body. doInBackground sends the body
 * and records the status code, plus the response body when the code is 200. onPostExecute sends
 * 200 to onResponse and any other code to onError, then drops the callback.
 */
package com.skplanet.dodo;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.VerifyReceipt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerificationTask extends AsyncTask<Void, Void, ReceiptVerificationTask.VerificationResult> {

    public static interface RequestCallback {

        public void onResponse(String result);

        public void onError(int statusCode);
    }

    /**
     * Parses the 200 response body into VerifyReceipt with the shared converter, so subclasses
     * handle the typed object and onError only.
     */
    public static abstract class AbsRequestCallback implements RequestCallback {

        @Override
        public final void onResponse(String result) {
            VerifyReceipt response = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
            onResponse(response);
        }

        protected abstract void onResponse(VerifyReceipt response);
    }

    /**
     * statusCode stays at its default 0 when the request fails before a response code is read. For
     * example, an IOException on connect leaves 0, and the caller receives onError(0).
     */
    static class VerificationResult {
        private int statusCode;
        private String responseBody;
    }

    private RequestCallback callback;
    private final String url;
    private final String requestBody;

    /**
     * apiTestMode selects the development host; IapPlugin passes its development flag here.
     */
    ReceiptVerificationTask(boolean apiTestMode, String appId, String txId, String signData, RequestCallback callback) {
        this.callback = callback;
        if (apiTestMode) {
            this.url = "https://iap-dev.billing.example/digitalsignconfirm.iap";
        } else {
            this.url = "https://iap.billing.example/digitalsignconfirm.iap";
        }

        JSONObject object = new JSONObject();
        try {
            // The app id is sent upper-cased, so appId must be non-null.
            object.put("appid", appId.toUpperCase());
            object.put("txid", txId);
            object.put("signdata", signData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put failed, the JSONException is only logged and the body holds whatever fields
        // were added before the failure.
        this.requestBody = object.toString();
    }

    @Override
    protected void onPostExecute(VerificationResult result) {
        if (callback == null) {
            Log.e("[IAP]", "ReceiptVerificationTask::onPostExecute - callback is null");
            return;
        }

        if (result.statusCode == 200) {
            callback.onResponse(result.responseBody);
        } else {
            callback.onError(result.statusCode);
        }

        // Releases the callback reference once the result has been delivered.
        callback = null;
    }

    @Override
    protected VerificationResult doInBackground(Void... params) {
        if (TextUtils.isEmpty(requestBody)) {
            return null;
        }

        VerificationResult result = new VerificationResult();
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpsURLConnection) url.openConnection();

            // Passing null key and trust managers to init makes the TLS context use the platform
            // defaults.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Connecting and reading each allow 10000 ms before an IOException ends the request.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            // The request body is sent as UTF-8 bytes and the stream is closed before the response
            // code is read.
            BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
            writer.write(this.requestBody.getBytes("UTF-8"));
            writer.flush();
            writer.close();

            result.statusCode = connection.getResponseCode();
            if (result.statusCode == 200) {
                BufferedInputStream reader = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                byte buf[] = new byte[2048];
                // Reads in 2048-byte chunks until read returns -1 at end of stream.
                for (int c; (c = reader.read(buf, 0, buf.length)) != -1; ) {
                    output.write(buf, 0, c);
                }

                // Decodes the bytes with the platform default charset.
                result.responseBody = new String(output.toByteArray());
                output.close();
                reader.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // Closes the socket on the error paths too.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }
}
