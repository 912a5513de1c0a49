/*
 * Sends HTTP GET and POST requests on AsyncTasks and hands each result to a RequestCallback as a
 * small JSON object. createGet and createPost make a fresh client, append the sv and gv version
 * parameters and start a GetTask or PostTask. Each task calls onStart, connects in the background
 * and reads the body only on HTTP 200. It then passes the body and status to handleResponse on the
 * UI thread. The connection, its input stream and the secure flag live in the outer client: the
 * running task sets them and disconnect in its finally block clears them, so one client carries
 * one request at a time.
 */
package app.gamesdk;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * Set by the running task's fetch and reset to null by disconnect; shared with inputStream and
     * secure through the outer instance.
     */
    private URLConnection connection = null;
    private InputStream inputStream = null;
    private boolean secure = false;
    /**
     * Connect and read timeout in milliseconds, read when each request starts, so changing it
     * affects later requests of every client.
     */
    public static int timeoutMs = 60000;

    public HttpClient() {
    }

    /**
     * The request is already started when the client is returned; the client can then be passed to
     * disconnect.
     */
    public static HttpClient createGet(String url, String query, RequestCallback callback) {
        HttpClient client = new HttpClient();
        client.sendGet(url, query, callback);
        return client;
    }

    public static HttpClient createPost(String url, List<NameValuePair> params, RequestCallback callback) {
        HttpClient client = new HttpClient();
        client.sendPost(url, params, callback);
        return client;
    }

    /**
     * Joins the lines of a UTF-8 body with their line breaks removed; for example a body of a,
     * newline, b reads back as ab.
     */
    private String readStream(InputStream inputStream) {
        String line = "";

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuffer buffer = new StringBuffer();

            while((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // on a read error null is returned, which the caller reports as a failure
        return null;
    }

    /**
     * An empty or null body gives onFailure with result -5000 and a msg ending in responseCode.
     * Anything else gives onSuccess with result 0 and the raw text under content. For example a
     * 404 status reports -5000 with 404, and an exception during fetch reports -5000 with -1001.
     */
    private void handleResponse(String data, int responseCode, RequestCallback callback) {
        Logger.debug("Response:" + data);
        if(TextUtils.isEmpty(data)) {
            JSONObject object = new JSONObject();

            try {
                object.put("result", -5000);
                object.put("msg", "网络错误,错误码:" + responseCode);
                if(callback != null) {
                    callback.onFailure(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject object = new JSONObject();

            try {
                object.put("result", 0);
                object.put("content", data);
                if(callback != null) {
                    callback.onSuccess(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void sendGet(String url, String query, RequestCallback callback) {
        GetTask task = new GetTask(callback);
        // Keeps any caller query and appends sv and gv; a null or empty query becomes just those
        // two pairs.
        if(query != null && query.length() != 0) {
            query = query + "&sv=" + SdkConfig.sdkVersion + "&gv=" + SdkConfig.gameVersion;
        } else {
            query = "sv=" + SdkConfig.sdkVersion + "&gv=" + SdkConfig.gameVersion;
        }

        if(url.contains("?")) {
            url = url + "&" + query;
        } else {
            url = url + "?" + query;
        }

        Logger.debug("               getUrl: " + url);
        task.execute(new String[]{url});
    }

    private void sendPost(String url, List<NameValuePair> params, RequestCallback callback) {
        // A null list is replaced so that the version pairs can still be sent; a non-null list is
        // the caller's own and gets sv and gv appended to it.
        if(params == null) {
            params = new ArrayList<>();
        }

        params.add(new NameValuePair("sv", SdkConfig.sdkVersion));
        params.add(new NameValuePair("gv", SdkConfig.gameVersion));
        Logger.debug("               postUrl: " + url);
        (new PostTask(params, callback)).execute(new String[]{url});
    }

    /**
     * Calls are serialized on the client. A close failure is printed and the connection is still
     * disconnected; any other exception ends the method quietly.
     */
    public synchronized void disconnect() {
        try {
            if(this.inputStream != null) {
                try {
                    this.inputStream.close();
                    this.inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(this.connection != null) {
                // The cast follows secure, which fetch set from the same address it opened.
                if(this.secure) {
                    ((HttpsURLConnection)this.connection).disconnect();
                } else {
                    ((HttpURLConnection)this.connection).disconnect();
                }

                // Cleared so that a later disconnect, such as one from the caller after fetch's
                // own, does nothing.
                this.connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the form-encoded params to the URL given to execute. responseCode starts at 200 and is
     * overwritten by the server status, or by -1001 on an exception.
     */
    class PostTask extends AsyncTask {
        private RequestCallback callback;
        private List<NameValuePair> params;
        private int responseCode = 200;

        public PostTask(List<NameValuePair> params, RequestCallback callback) {
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.callback != null) {
                this.callback.onStart();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetch((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.deliver((String)result);
        }

        protected String fetch(String... args) {
            try {
                String address = args[0];
                // An empty address returns null without a request, so the callback sees -5000 with
                // the starting code 200.
                if(TextUtils.isEmpty(address)) {
                    return null;
                }


                HttpClient.this.secure = address.toLowerCase().startsWith("https://");

                URL url = new URL(address);
                HttpClient.this.connection = url.openConnection();

                // Output must be enabled before getOutputStream can send the form body.
                HttpClient.this.connection.setDoOutput(true);
                HttpClient.this.connection.setUseCaches(false);
                HttpClient.this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if(HttpClient.this.secure) {
                    ((HttpsURLConnection)HttpClient.this.connection).setRequestMethod("POST");
                } else {
                    ((HttpURLConnection)HttpClient.this.connection).setRequestMethod("POST");
                }

                HttpClient.this.connection.setConnectTimeout(HttpClient.timeoutMs);
                HttpClient.this.connection.setReadTimeout(HttpClient.timeoutMs);

                StringBuilder sb = new StringBuilder();

                // Names go in as they are and values are URL-encoded, joined with &; for example
                // pairs a = x y and sv = S give a=x+y&sv=S.
                for(int i = 0; i < this.params.size(); ++i) {
                    Logger.warn("------------------------------------------  name:"+this.params.get(i).getName()+"    value:"+this.params.get(i).getValue());
                    if(i > 0) {
                        sb.append("&");
                    }

                    sb.append(this.params.get(i).getName() + "=" + URLEncoder.encode(this.params.get(i).getValue(), "UTF-8"));

                }

                byte[] outputInBytes = sb.toString().getBytes();
                // Writing the body opens the connection, so the connect call after it has no
                // further effect.
                HttpClient.this.connection.getOutputStream().write(outputInBytes);
                HttpClient.this.connection.connect();
                if(HttpClient.this.secure) {
                    this.responseCode = ((HttpsURLConnection)HttpClient.this.connection).getResponseCode();
                } else {
                    this.responseCode = ((HttpURLConnection)HttpClient.this.connection).getResponseCode();
                }

                // Only HTTP 200 reads the body; any other status falls through to return null and
                // is reported with that status.
                if(this.responseCode == HttpURLConnection.HTTP_OK) {
                    HttpClient.this.inputStream = HttpClient.this.connection.getInputStream();
                    return HttpClient.this.readStream(HttpClient.this.inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.responseCode = -1001;
                return null;
            } finally {
                HttpClient.this.disconnect();
            }

            return null;
        }

        /**
         * Called from onPostExecute, so the callback runs on the UI thread.
         */
        protected void deliver(String data) {
            HttpClient.this.handleResponse(data, this.responseCode, this.callback);
        }
    }

    /**
     * Same flow as PostTask, but with method GET and no request body, since sendGet has already
     * put the query into the URL.
     */
    class GetTask extends AsyncTask {
        private RequestCallback callback;
        private int responseCode = 200;

        public GetTask(RequestCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.callback != null) {
                this.callback.onStart();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetch((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.deliver((String)result);
        }

        /**
         * As in the POST task, an exception is reported as code -1001 with a null body.
         */
        protected String fetch(String... args) {
            try {
                String address = args[0];
                if(TextUtils.isEmpty(address)) {
                    return null;
                }

                HttpClient.this.secure = address.toLowerCase().startsWith("https://");
                URL url = new URL(address);
                HttpClient.this.connection = url.openConnection();
                // No body is sent, so output stays disabled.
                HttpClient.this.connection.setDoOutput(false);
                HttpClient.this.connection.setUseCaches(false);
                HttpClient.this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if(HttpClient.this.secure) {
                    ((HttpsURLConnection)HttpClient.this.connection).setRequestMethod("GET");
                } else {
                    ((HttpURLConnection)HttpClient.this.connection).setRequestMethod("GET");
                }

                HttpClient.this.connection.setConnectTimeout(HttpClient.timeoutMs);
                HttpClient.this.connection.setReadTimeout(HttpClient.timeoutMs);
                HttpClient.this.connection.connect();
                if(HttpClient.this.secure) {
                    this.responseCode = ((HttpsURLConnection)HttpClient.this.connection).getResponseCode();
                } else {
                    this.responseCode = ((HttpURLConnection)HttpClient.this.connection).getResponseCode();
                }

                // As in the POST task, a non-200 status skips the read and is reported with that
                // status.
                if(this.responseCode == HttpURLConnection.HTTP_OK) {
                    HttpClient.this.inputStream = HttpClient.this.connection.getInputStream();
                    return HttpClient.this.readStream(HttpClient.this.inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.responseCode = -1001;
                return null;
            } finally {
                HttpClient.this.disconnect();
            }

            return null;
        }

        protected void deliver(String data) {
            HttpClient.this.handleResponse(data, this.responseCode, this.callback);
        }
    }
}
