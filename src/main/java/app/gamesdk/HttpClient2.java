package app.gamesdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * One shared instance, created as HttpClient2Impl when the class loads.
 */
public abstract class HttpClient2 {
    private static HttpClient2 instance;

    public static class Options {
        public boolean skipLog;
    }

    static {
        instance = new HttpClient2Impl();
    }

    public static HttpClient2 getInstance() {
        return instance;
    }

    public static byte[] gzip(byte[] source) throws IOException {
        GZIPOutputStream gzipStream = null;
        try {
            // 8192 is only the starting capacity; the buffer grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            gzipStream = new GZIPOutputStream(baos);
            gzipStream.write(source);
            // close writes the gzip trailer, so it must come before toByteArray. Nulling the
            // variable afterwards keeps finally from closing the stream again.
            gzipStream.close();
            gzipStream = null;
            return baos.toByteArray();
        } finally {
            // only closed again when writing failed
            if (gzipStream != null) {
                gzipStream.close();
            }
        }
    }

    public abstract String send(String url, Map<String, String> headers, Options options) throws SdkException;

    public abstract String sendBody(String url, byte[] body, Map<String, String> headers, Options options) throws SdkException;

    /**
     * Passes skipLog = true, as sendWithOptions does when asked to skip the log.
     */
    public String get(String url) throws SdkException {
        Options options = new Options();
        options.skipLog = true;
        return send(url, null, options);
    }

    /**
     * The Content-Encoding header is added only when compression succeeded. A compression error
     * becomes an SdkException with code 0 and the error's message. Content-Type is omitted when
     * TextUtils.isEmpty reports it empty.
     */
    public String sendWithOptions(String path, byte[] body, boolean compressBody, String contentType, boolean skipLog) throws SdkException {
        Map<String, String> headers = new HashMap();
        if (compressBody) {
            try {
                body = gzip(body);
                headers.put("Content-Encoding", "gzip");
            } catch (Exception e) {
                throw new SdkException(0, e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(contentType)) {
            headers.put("Content-Type", contentType);
        }
        Options options = new Options();
        options.skipLog = skipLog;
        return sendBody(path, body, headers, options);
    }
}
