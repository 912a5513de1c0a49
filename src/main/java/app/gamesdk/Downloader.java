/*
 * Downloads a list of URLs into files under a temp directory on an AsyncTask and reports the
 * outcome to a RequestCallback as JSON. downloadAll starts a DownloadTask. Its background step
 * walks the URLs in order, builds a local path for each and calls downloadFile, trying once more
 * on failure. The url-to-path map then goes back on the UI thread to reportResult, which calls
 * onSuccess if any file arrived and onFailure otherwise. The URL loop and the byte-copy loop both
 * check the shared cancelled flag.
 */
package app.gamesdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    /**
     * Checked before each URL and after each chunk is written; once true, copying of the current
     * file stops and no further URL is started.
     */
    private boolean cancelled = false;

    public Downloader() {
    }

    private String buildLocalPath(String url, String tempPath) {
        String filename = Uri.encode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
        String path = tempPath + File.separator + SystemClock.elapsedRealtime() + filename;
        return path;
    }

    private boolean downloadFile(String url, String filepath) {
        try {
            // Returns false without any network access unless external storage reports the mounted
            // state.
            if("mounted".equals(Environment.getExternalStorageState())) {
                URL address = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)address.openConnection();
                conn.connect();
                conn.getContentLength();
                InputStream in = conn.getInputStream();
                // If the file cannot be created, the input stream is closed and false is returned
                // without an exception.
                File file = FileUtils.createFile(filepath);
                if(file == null) {
                    in.close();
                    return false;
                }

                FileOutputStream fout = new FileOutputStream(file);
                byte[] temp = new byte[1024];

                int read;
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream; a
                // zero-length read also ends the loop.
                do {
                    read = in.read(temp);
                    if(read <= 0) {
                        break;
                    }
                    fout.write(temp, 0, read);
                } while(!this.cancelled);

                fout.close();
                in.close();
                return true;
            }
        } catch (MalformedURLException e) {
            // Either failure passes the path to FileUtils.deleteFile before returning false, so
            // the retry in downloadInBackground writes to the same path again.
            e.printStackTrace();
            FileUtils.deleteFile(filepath);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteFile(filepath);
        }

        return false;
    }

    /**
     * Returns at once; results arrive later through the callback. tempPath may contain
     * {{packageName}}, which the task fills in.
     */
    public void downloadAll(List<String> urls, String tempPath, RequestCallback callback) {
        DownloadTask task = new DownloadTask(urls, tempPath, callback);
        task.execute(new String[0]);
    }

    /**
     * Raw AsyncTask: the params are the empty String array from downloadAll, and the result object
     * is the url-to-path map.
     */
    class DownloadTask extends AsyncTask {
        private List<String> urls;
        private String pathTemplate;
        private RequestCallback callback;

        public DownloadTask(List<String> urls, String pathTemplate, RequestCallback callback) {
            this.callback = callback;
            this.urls = urls;
            // Each {{packageName}} placeholder becomes SdkApplication.packageName; for example
            // /sdcard/{{packageName}}/tmp with package com.demo gives /sdcard/com.demo/tmp.
            this.pathTemplate=pathTemplate.replaceAll("(\\{\\{packageName\\}\\})", SdkApplication.packageName);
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
            return this.downloadInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.reportResult((Map)result);
        }

        /**
         * The args are ignored, because the URL list comes from the constructor. A URL gets an
         * entry only if its first or second try succeeds, and a URL listed twice keeps the path of
         * its last successful download.
         */
        protected Map<String, String> downloadInBackground(String... args) {
            Map<String, String> paths = new HashMap<>();
            Iterator<String> iterator = this.urls.iterator();

            while(iterator.hasNext() && !Downloader.this.cancelled) {
                String url = iterator.next();
                String local = Downloader.this.buildLocalPath(url, this.pathTemplate);
                // a failed download is tried once more
                if(Downloader.this.downloadFile(url, local)) {
                    paths.put(url, local);
                } else if(Downloader.this.downloadFile(url, local)) {
                    paths.put(url, local);
                }
            }

            return paths;
        }

        /**
         * Puts every requested URL under urls, and adds urls_to_path as url/path pairs when at
         * least one download worked. For example, two URLs with one success give onSuccess with
         * both URLs and one pair, while zero successes give onFailure with only urls.
         */
        protected void reportResult(Map<String, String> urls_to_path) {
            try {
                JSONObject result = new JSONObject();
                JSONArray urlArray = new JSONArray();
                Iterator<String> iterator = this.urls.iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    urlArray.put(key);
                }

                result.put("urls", urlArray);
                if(urls_to_path.size() > 0) {
                    JSONArray mapping = new JSONArray();
                    iterator = urls_to_path.keySet().iterator();

                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject pair = new JSONObject();
                        pair.put("url", key);
                        pair.put("path", urls_to_path.get(key));
                        mapping.put(pair);
                    }

                    result.put("urls_to_path", mapping);
                    if(this.callback != null) {
                        this.callback.onSuccess(result);
                    }
                } else if(this.callback != null) {
                    this.callback.onFailure(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
