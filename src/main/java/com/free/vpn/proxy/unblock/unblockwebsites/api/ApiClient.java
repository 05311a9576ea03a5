/*
 * Wraps preference reads and writes plus a form POST that falls back across several API URLs.
 * request builds one url-encoded body, then hands it to post once per candidate URL until one
 * returns a body; each post opens its own HttpURLConnection and disconnects it in every case.
 */
package com.free.vpn.proxy.unblock.unblockwebsites.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.unblockwebsites.MainActivity;
import com.free.vpn.proxy.unblock.unblockwebsites.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the API server and keeps the values the app stores through it in MyPrefs. Requests go
 * to the api_url setting first, then in turn to the URLs of the last login ("apiUrlList").
 */
public class ApiClient {

    private final Context context;
    private final SharedPreferences prefs;

    public ApiClient(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, "" when unset. */
    public String getValue(String key) {
        return prefs.getString(key, "");
    }

    public void setValue(String key, String value) {
        // commit writes synchronously, so the value is stored when setValue returns.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Posts the action params[0], with the username params[1] where given, and returns the
     * response body. Throws when no API URL answers.
     */
    public String request(String[] params) throws IOException {
        // params must hold at least the action; entries after index 1 are not sent. Example: {"a",
        // "u 1"} gives action=a&username=u+1.
        String form = "action=" + URLEncoder.encode(params[0], "UTF-8");
        if (params.length > 1)
            form += "&username=" + URLEncoder.encode(params[1], "UTF-8");

        List<String> urls = new ArrayList<String>();
        urls.add(context.getString(R.string.api_url));
        String apiUrlList = prefs.getString("apiUrlList", "");
        if (!apiUrlList.isEmpty())
            urls.addAll(Arrays.asList(apiUrlList.split(";")));

        IOException failure = null;
        for (String url : urls) {
            try {
                return post(url, form);
            } catch (IOException e) {
                failure = e;
            }
        }
        // failure is never null here, since api_url always adds one URL; a RuntimeException from
        // post is not caught and ends the loop.
        throw failure;
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }

            StringBuilder body = new StringBuilder();
            // An HTTP error status makes getInputStream throw IOException, so request moves on to
            // the next URL.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null)
                    body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** True for a dotted IPv4 address: four decimal parts from 0 to 255. */
    public static boolean isValidIp(String ip) {
        // The pattern allows exactly four groups of one to three ASCII digits, so signs, hostnames
        // and five parts fail here and parseInt cannot overflow; leading zeros such as 010 pass.
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return false;

        for (String part : ip.split("\\."))
            if (Integer.parseInt(part) > 255)
                return false;

        return true;
    }
}
