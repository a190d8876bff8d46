/*
 * Loads one piece of text off the main thread and hands it to a ResultCallback on the main thread.
 * Callers call setUrl before execute: doInBackground fetches a source containing "http" with a GET
 * request and reads anything else from the app assets. Either path yields null on I/O failure, and
 * parseJson can then map the text onto a model class with Gson.
 */
package com.tallezo.videochat.Helpers.HttpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<String, Void, String> {

    private ResultCallback callback;
    private String url;

    private Context context;
    private String mimeType;

    private HashMap<String, String> headers = null;

    public HttpRequestTask(Context context, ResultCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    private String fetchHttp(String string_url, String contentType){

        URL url;
        HttpURLConnection urlConnection = null;
        if (contentType == null || contentType.equals("")) contentType = "application/json";
        try {
            url = new URL(string_url);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type",contentType);
            // Headers are applied after Content-Type, so a Content-Type entry in the map replaces
            // the default.
            if (headers != null)
                for (HashMap.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            urlConnection.connect();

            InputStream stream = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line = "";

            StringBuilder builder = new StringBuilder();
            // readLine drops line endings, and each line is rejoined with a carriage return; an
            // empty body gives an empty string, not null.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\r");
            }
            reader.close();
            return builder.toString();

        } catch (ProtocolException e2) {
            e2.printStackTrace();
        } catch (MalformedURLException ee) {

            ee.printStackTrace();

        } catch (IOException eee) {

            eee.printStackTrace();

        } finally {

            if (urlConnection != null)

                urlConnection.disconnect();

        }

        // Reached only after a caught exception, so callers get null instead of an error.
        return null;

    }

    private String readAsset(String file) {

        String json = null;

        try {

            InputStream is = context.getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {

            ex.printStackTrace();

            return null;

        }

        return json;

    }

   /**
    * Returns null for null input, for text that is not a single JSON object, or on
    * ClassCastException. org.json parses and reserializes the text before Gson maps its fields
    * onto returnObject.
    */
   public  <T> T parseJson(String json, Class<T> returnObject){
        if (json == null) return null;
        Gson gson = new Gson();
        try {
            JSONObject object = new JSONObject(json);
            json = object.toString();
            T returnOb = gson.fromJson(json, returnObject);
            return returnOb;
        } catch (ClassCastException e){
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        // The source comes from the field set by setUrl, not from execute's arguments. The test is
        // a substring match, so videos.json is read from assets while any value containing http
        // goes to the network.
        if (url.contains("http")){
            return fetchHttp(url, mimeType);
        }else{
            return readAsset(url);
        }

    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

            // Runs on the main thread with the text, or null when loading failed; a cancelled task
            // skips this step.
            callback.onResult(result);


    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);


    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }


}
