/*
 * Static helpers that move data between org.json objects, Bundles, Gson JSON text and character
 * streams, and that give the current time in seconds. readMetaFile looks for a file under META-INF
 * through the context's class loader, falls back to a raw resource with the same base name, and
 * then passes the stream to readStream to get one string. The methods share no state.
 * jsonToBundle, readMetaFile, readStream and toJsonMembers print the exceptions they catch and
 * still return a value, while decode lets its exceptions propagate.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Every value is stored with getString, so numbers and booleans arrive as their text form.
     * Empty keys are skipped, and a key whose getString throws is printed and left out while the
     * loop goes on.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            if (key != null && !"".equals(key)) {
                try {
                    bundle.putString(key, jsonObject.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bundle;
    }

    /**
     * This is the decimal text of currentTimeSeconds; for example, a clock of 12345678 ms gives
     * "12345".
     */
    public static String currentTimeText() { // 当前时间字符串
        return String.valueOf(currentTimeSeconds());
    }

    public static String readMetaFile(Context context, String fileName) {
        InputStream inputStream = null;
        // Only the first two dot-separated pieces are used: "x_params.json" gives base "x_params"
        // and postfix ".json", and a name with no dot is used whole with an empty postfix.
        String[] fileNameParts = fileName.split("[.]");
        String postfix = "";
        if (fileNameParts.length > 1) {
            fileName = fileNameParts[0];
            postfix = "." + fileNameParts[1];
        }
        try {
            // getResourceAsStream returns null when the entry is absent, and that null sends
            // control to the raw-resource fallback.
            inputStream = context.getClass().getClassLoader().getResourceAsStream("META-INF/" + fileName + postfix);
        } catch (Exception e) { //不存在
            e.printStackTrace();
        }
        if (inputStream == null) {
            try {
                // The fallback uses only the base name, because raw resource ids carry no
                // extension. If getResId returns 0, openRawResource throws and the exception is
                // only printed.
                inputStream = context.getResources().openRawResource(ResourceUtils.getResId(context, "raw", fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (inputStream != null) {
            return readStream(inputStream, null);
        }
        // An empty string means neither location had the file; callers such as
        // ToutiaoChannel.initChannel test for this.
        return "";
    }

    public static String readStream(InputStream inStream, String charset) {
        String line = "";
        try {
            if (charset == null || charset.equals("")) {
                charset = "utf-8";
            }
            // The charset falls back to utf-8 when it is null or empty.
            BufferedReader bf = new BufferedReader(new InputStreamReader(inStream, charset));
            StringBuffer sb = new StringBuffer();
            while ((line = bf.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so the lines are
                // joined with no separator; multi-line JSON still parses.
                sb.append(line);
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;

    }

    public static String toJsonString(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }

    /**
     * Every value is written quoted as text. For example, {"a":1,"b":"x"} gives "a":"1","b":"x" in
     * keys() order, and input that is not a JSON object gives an empty string.
     */
    public static String toJsonMembers(String json) {
        String val = "";
        try {
            JSONObject jsonObj = new JSONObject(json);
            Iterator itKeys = jsonObj.keys();
            String key = "";
            String value = "";
            val = "";
            while (itKeys.hasNext()) {
                key = "" + itKeys.next();
                value = jsonObj.get(key).toString();
                val += "\"" + key + "\":\"" + value + "\",";
            }
            if (val.length() > 0) {
                // This removes the comma appended after the last pair. An object with no keys
                // leaves val empty, and this step is skipped.
                val = val.substring(0, val.length() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * A copy of the object whose string values are URL-decoded.
     */
    public static JSONObject decode(JSONObject json) throws JSONException, UnsupportedEncodingException {
        JSONObject decoded = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only direct String values are decoded; nested objects, arrays and numbers are put
            // into the copy unchanged. URLDecoder turns '+' into a space.
            Object value = json.get(key);
            decoded.put(key, value instanceof String ? URLDecoder.decode((String) value, "UTF-8") : value);
        }
        return decoded;
    }

    public static long currentTimeSeconds() { // 当前时间戳（秒单位）
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
