/*
 * Wraps the tracking service's HTTP API with blocking static calls that each build one request,
 * run it through a shared OkHttp client and turn the status or JSON body into app objects. A
 * session starts with createToken, which also loads the current user through me; the other calls
 * send that token in the X-Token header. List responses go through parseVKUser or
 * parseHistoryRecord, which drop entries that aren't JSON objects, and users without an id. Each
 * call is timed with a TimeManager started before the request and tracked after the response
 * arrives. The calls block, so they have to run off the main thread.
 */
package com.zalteria.app.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.zalteria.app.Prefs;
import com.zalteria.app.classes.HistoryRecord;
import com.zalteria.app.classes.Me;
import com.zalteria.app.classes.Platform;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.TimeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * Read once at class load; setting the api.host system property beforehand points every call
     * at another server.
     */
    final static String HOST = System.getProperty("api.host", "https://api.onlinewatch.example");

    final static OkHttpClient httpClient;

    static {
        // Pins apply only to the named host, and a connection there succeeds if the certificate
        // chain holds a key matching either pin.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.onlinewatch.example", "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=")
                .add("api.onlinewatch.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
                .build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .certificatePinner(certificatePinner);
        // Adds a fixed X-App-Version header to every request sent through this client.
        builder.addInterceptor(chain -> {
            Request request = chain.request().newBuilder().addHeader("X-App-Version", "171").build();
            return chain.proceed(request);
        });
        httpClient = builder.build();
    }

    public static String createToken() throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "createToken").start();
        RequestBody rBody = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url(HOST + "/1/sessions")
                .post(rBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        // Reads the whole body before closing, since string() can't be called on a closed
        // response.
        String body = response.body().string();
        response.close();
        tm.track();
        JSONObject jsonObject = new JSONObject(body);
        String token = jsonObject.optString("token");
        // Loads the user right away so Me is filled and saved before the token reaches the caller;
        // if that call fails the exception propagates and the token is not returned.
        me(token);
        return token;
    }

    /**
     * Only status 200 counts as success and any other code returns false, while network failures
     * throw.
     */
    public static boolean setPushToken(String token, String pushToken) throws IOException {
        TimeManager tm = new TimeManager("API", "setPushToken").start();
        RequestBody rBody = new FormBody.Builder()
                .add("token", pushToken)
                .add("device", "android")
                .build();
        Request request = new Request.Builder()
                .url(HOST + "/1/push_tokens")
                .post(rBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .header("X-App-Version", "171")
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        int code = response.code();
        response.close();
        tm.track();
        return code == 200;
    }

    public static boolean setNotificationStatus(String token, String trackId, int bitMaskNotifications) throws IOException {
        TimeManager tm = new TimeManager("API", "setNotificationStatus").start();
        // Sends the bitmask as a decimal form field, e.g. 5 becomes notifications=5, in a PUT to
        // this track.
        RequestBody rBody = new FormBody.Builder()
                .add("notifications", "" + bitMaskNotifications)
                .build();
        Request request = new Request.Builder()
                .url(HOST + "/1/tracks/" + trackId)
                .put(rBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        int code = response.code();
        response.close();
        tm.track();
        return code == 200;
    }

    /**
     * Takes trackId before token, unlike setNotificationStatus; only a 200 returns true.
     */
    public static boolean removeVKUser(String trackId, String token) throws IOException {
        TimeManager tm = new TimeManager("API", "removeVKUser").start();
        Request request = new Request.Builder()
                .url(HOST + "/1/tracks/" + trackId)
                .delete()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        int code = response.code();
        response.close();
        tm.track();
        return code == 200;
    }

    public static List<VKUser> getVKUsers(String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "getVKUsers").start();
        Request request = new Request.Builder()
                .url(HOST + "/1/tracks")
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        List<VKUser> vkUsers = new ArrayList<>();
        // Parses the body as a JSON array, so a non-array response such as an error object throws
        // JSONException.
        JSONArray jsonArray = new JSONArray(response.body().string());
        JSONObject object;
        VKUser vkUser;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for non-object entries, which parseVKUser turns into null
            // and the loop skips.
            object = jsonArray.optJSONObject(i);
            vkUser = parseVKUser(object);
            if (vkUser != null) {
                vkUsers.add(vkUser);
            }
        }
        tm.track();
        return vkUsers;
    }

    public static List<HistoryRecord> getHistory(String trackId, String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "getHistory").start();
        Request request = new Request.Builder()
                .url(HOST + "/1/tracks/" + trackId + "/history")
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        List<HistoryRecord> historyRecords = new ArrayList<>();
        // Same shape as getVKUsers: non-object entries are skipped, and the records keep the
        // server's order.
        JSONArray jsonArray = new JSONArray(response.body().string());
        JSONObject object;
        HistoryRecord record;
        for (int i = 0; i < jsonArray.length(); i++) {
            object = jsonArray.optJSONObject(i);
            record = parseHistoryRecord(object);
            if (record != null) {
                historyRecords.add(record);
            }
        }
        tm.track();
        return historyRecords;
    }

    public static ArrayList<VKUser> search(String text, int country, int city, int startAge, int endAge, String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "search").start();
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Null text and each filter set to -1 are left out of the query; e.g. text anna, country
        // 1, city -1, ages 18 and -1 give ?q=anna&country=1&age_from=18.
        if (text != null) {
            bodyBuilder.add("q", text);
        }
        if (country != -1) {
            bodyBuilder.add("country", "" + country);
        }
        if (city != -1) {
            bodyBuilder.add("city", "" + city);
        }
        if (startAge != -1) {
            bodyBuilder.add("age_from", "" + startAge);
        }
        if (endAge != -1) {
            bodyBuilder.add("age_to", "" + endAge);
        }
        // The form encoding is reused to build the query string
        RequestBody body = bodyBuilder.build();
        // Writing the form body to a buffer yields the encoded name=value pairs joined by &, in
        // the order they were added.
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        String url = HOST + "/1/search" + "?" + buffer.readUtf8();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        // The timer stops before the body is read and parsed.
        tm.track();
        return parseSearchResults(response.body().string());
    }


    public static Object addById(String id, String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "addOrSearch").start();
        RequestBody rBody = new FormBody.Builder()
                .add("id", id)
                .build();
        Request request = new Request.Builder()
                .url(HOST + "/1/search/id")
                .post(rBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        tm.track();
        // The result type depends on the status: 201 gives a single parsed VKUser (null if it
        // lacks an id), 200 gives a list of matches, and any other status gives null, so callers
        // must check with instanceof.
        int code = response.code();
        if (code == 201) {
            JSONObject object = new JSONObject(response.body().string());
            return parseVKUser(object);
        } else if (code == 200) {
            return parseSearchResults(response.body().string());
        }
        response.close();
        return null;
    }

    public static LinkedHashMap<String, Integer> getCities(String text, String countryId, String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "getCities").start();
        LinkedHashMap<String, Integer> cities = new LinkedHashMap<>();
        // HttpUrl encodes each query parameter itself, unlike search, and this request doesn't
        // force the network.
        HttpUrl url = HttpUrl.get(HOST + "/1/cities").newBuilder()
                .addQueryParameter("q", text)
                .addQueryParameter("need_all", "1")
                .addQueryParameter("count", "50")
                .addQueryParameter("country_id", countryId)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        JSONObject result = new JSONObject(response.body().string());
        JSONArray array = result.optJSONArray("items");
        if (array != null) {
            JSONObject city;
            // Maps title to id in response order; a repeated title keeps its first position but
            // takes the later id, and a missing id becomes 0.
            for (int i = 0; i < array.length(); i++) {
                city = array.optJSONObject(i);
                if (city != null)
                    cities.put(city.optString("title"), city.optInt("id"));
            }
        }
        tm.track();
        return cities;
    }

    public static Me me(String token) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "me").start();
        Request request = new Request.Builder()
                .url(HOST + "/1/users/me")
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        String body = response.body().string();
        response.close();
        tm.track();
        JSONObject jsonObject = new JSONObject(body);
        // Updates the shared Me instance in place and persists it with save.
        Me me = Me.getInstance();
        // getBoolean and getString throw JSONException when a field is missing, so unlike the
        // parsers below this call fails on an incomplete body.
        me.hasPushToken = jsonObject.getBoolean("has_push_token");
        me.id = jsonObject.getString("id");
        me.save();
        return me;
    }

    public static boolean settings(String token, String setting, String value) throws IOException, JSONException {
        TimeManager tm = new TimeManager("API", "settings").start();
        // The setting argument becomes the form field name and value its value, sent as one pair
        // in a PUT.
        RequestBody body = new FormBody.Builder()
                .add(setting, value)
                .build();
        Request request = new Request.Builder()
                .url(HOST + "/1/settings")
                .put(body)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("X-Token", token)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        int code = response.code();
        response.close();
        tm.track();
        // Both 200 and 204 count as success; other codes give false.
        return code == 200 || code == 204;
    }

    private static HistoryRecord parseHistoryRecord(JSONObject object) {
        if (object == null) {
            return null;
        }
        HistoryRecord record = new HistoryRecord();
        // Server times are in seconds and become milliseconds, e.g. 1500 becomes 1500000; a
        // missing field yields 0.
        record.start = object.optLong("start") * 1000;
        record.end = object.optLong("end") * 1000;
        // A missing platform is passed to Platform.parse as -1.
        record.platform = Platform.parse(object.optInt("platform", -1));
        return record;
    }

    public static VKUser parseVKUser(JSONObject object) {
        if (object == null) {
            return null;
        }
        VKUser vkUser = new VKUser();
        vkUser.id = object.optString("id");
        // A missing or empty id makes the entry unusable, so null is returned and callers skip it.
        if (vkUser.id == null || vkUser.id.length() == 0) {
            return null;
        }
        vkUser.name = object.optString("name");
        vkUser.photo = object.optString("photo");
        vkUser.online = parseBoolean(object, "online");
        // When the server sends no bitmask, the value stored locally for this user id is used
        // instead.
        vkUser.notifications = object.optInt("notifications_bitmask", Prefs.getNotificationsSettings(vkUser.id));
        vkUser.platform = Platform.parse(object.optInt("platform", -1));
        return vkUser;
    }

    /**
     * Parses a JSON array of users for search and addById, skipping entries parseVKUser rejects.
     */
    private static ArrayList<VKUser> parseSearchResults(String responseBody) throws JSONException {
        ArrayList<VKUser> list = new ArrayList<>();
        JSONArray array = new JSONArray(responseBody);
        VKUser vkUser;
        JSONObject object;
        for (int i = 0; i < array.length(); i++) {
            object = array.optJSONObject(i);
            vkUser = parseVKUser(object);
            if (vkUser != null) {
                list.add(vkUser);
            }
        }
        return list;
    }

    // Accepts the flag either as 0/1 or as a JSON boolean
    private static boolean parseBoolean(JSONObject object, String property) {
        // optInt yields -1 for a JSON boolean, so true and false fall through to optBoolean; any
        // other number, e.g. 2, also ends there and gives false.
        int value = object.optInt(property, -1);
        if (value == 1) {
            return true;
        } else if (value == 0) {
            return false;
        } else {
            return object.optBoolean(property, false);
        }
    }
}
