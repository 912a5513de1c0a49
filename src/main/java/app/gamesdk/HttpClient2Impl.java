/*
 * Carries out HttpClient2 requests with HttpURLConnection: send issues a GET and sendBody a POST,
 * both through request. request applies HttpClient.timeoutMs to both connect and read, copies any
 * headers, writes the body and returns the answer decoded as UTF-8. Failures surface as
 * SdkException, and the connection is disconnected on every path through the finally block.
 */
package app.gamesdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HttpClient2 over HttpURLConnection: GET for send, POST for sendBody.
 */
class HttpClient2Impl extends HttpClient2 {

    @Override
    public String send(String url, Map<String, String> headers, Options options) throws SdkException {
        return request("GET", url, null, headers, options);
    }

    @Override
    public String sendBody(String url, byte[] body, Map<String, String> headers, Options options) throws SdkException {
        return request("POST", url, body, headers, options);
    }

    /**
     * A non-200 answer throws SdkException with the status code, an I/O error with code 0.
     */
    private String request(String method, String url, byte[] body, Map<String, String> headers, Options options) throws SdkException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(HttpClient.timeoutMs);
            conn.setReadTimeout(HttpClient.timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Output is enabled only when a body is given; send passes null, so a GET writes
            // nothing.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // Any status other than 200 throws with that code and the server's reason phrase,
            // including other 2xx codes such as 204.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SdkException(code, conn.getResponseMessage());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1, so an answer of any length is
                // gathered first; decoding once at the end keeps multi-byte UTF-8 characters that
                // span two chunks intact.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    answer.write(buffer, 0, n);
                }
            }
            String text = answer.toString("UTF-8");
            // Null options still log; only options with skipLog set suppress it.
            if (options == null || !options.skipLog) {
                Logger.debug(method + " " + url + " -> " + text);
            }
            return text;
        } catch (IOException e) {
            // I/O errors, timeouts included, become SdkException with code 0, which no HTTP status
            // uses, so callers can tell them apart from server statuses.
            throw new SdkException(0, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
