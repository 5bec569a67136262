// Part of the EaseMob chat SDK 2.x stand-in: the HTTP client of the stand-in server's chat relay
// (form POSTs to <server>/chat/<name>, replies {"status","message","data"}).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class ChatRelay {

    /** Error code for an unreachable or unreadable server (the app reads -1001 as a network error). */
    static final int ERROR_NETWORK = -1001;
    /** Error code for a reply with status other than 1. */
    static final int ERROR_REFUSED = -1;

    private static volatile String server = "http://127.0.0.1:8080";

    private ChatRelay() {
    }

    static void readServerSetting() {
        String value = System.getProperty("tuoba.server");
        server = value == null || value.trim().isEmpty() ? "http://127.0.0.1:8080" : value.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
    }

    static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Posts the form and returns the reply's data object; status other than 1 throws. */
    static JSONObject post(String name, Map<String, String> params) throws EaseMobException {
        StringBuilder form = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            byte[] bytes = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(server + "/chat/" + name).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new EaseMobException(ERROR_NETWORK, "HTTP " + code);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            JSONObject reply = new JSONObject(buf.toString("UTF-8"));
            if (reply.optInt("status", 0) != 1) {
                throw new EaseMobException(ERROR_REFUSED, reply.optString("message", "HTTP " + code));
            }
            JSONObject data = reply.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (IOException e) {
            throw new EaseMobException(ERROR_NETWORK, String.valueOf(e.getMessage()));
        } catch (JSONException e) {
            throw new EaseMobException(ERROR_NETWORK, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
