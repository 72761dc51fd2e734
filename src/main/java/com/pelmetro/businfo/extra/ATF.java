package com.pelmetro.businfo.extra;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookup methods c0–c5 are found by name through reflection in fetchByProvider, so they must stay
 * public and keep the exact parameter list (int, String, String, double, double, ResultCallback).
 */
public class ATF {
    private static final boolean DEBUG = false;
    private static final boolean CACHE = false;

    /**
     * Subclasses may override either overload. The two-argument form drops the error and forwards
     * to the one-argument form, so overriding only atfr(String[]) still receives every result.
     */
    public static class ResultCallback {
        public void atfr(String[] result) {

        }

        public void atfr(String[] result, Throwable error) {
            atfr(result);
        }
    }

    public void c1(int region, String code, String routes,
                   double lat, double lng, ResultCallback cb)
            throws Exception {
        // A five-character code is cut to its first three characters with trailing spaces removed,
        // e.g. "12A  " becomes "12A".
        if (code.length() == 5) code = code.substring(0, 3).trim();
        fetchDepartures(new String[]{dc("qQ1RCQnVz"), dc("wTldGQkJ1cw")},
                code, routes, lat, lng, cb);
    }

    public void c2(int region, String code, String routes,
                   double lat, double lng, ResultCallback cb)
            throws Exception {
        if (code.length() == 5) code = code.substring(0, 3).trim();
        fetchDepartures(new String[]{dc("zTFdCQ1RCQnVz"),
                        dc("xS01CTldGQkJ1cw"), dc("cS01CQ1RCQnVz")},
                code, routes, lat, lng, cb);
    }

    public void c0(int region, String code, String routes,
                   double lat, double lng, ResultCallback cb)
            throws Exception {
        fetchDepartures(new String[]{dc("aS01CQnVz"), dc("sTFdCQnVz")},
                code, routes, lat, lng, cb);
    }

    public void c3(int region, String code, String routes,
                   double lat, double lng, ResultCallback cb)
            throws Exception {
        fetchDepartures(new String[]{dc("pTkxCQnVz")},
                code, routes, lat, lng, cb);
    }

    public void c4(int region, String code, String routes, double lat, double lng, ResultCallback cb)
            throws Exception {
        fetchDepartures(new String[]{dc("lSEtMUlRGZWVkZXJCdXM")},
                code, routes, lat, lng, cb);
    }

    public void c5(int region, String code, String routes, double lat, double lng, ResultCallback cb)
            throws Exception {
        fetchDepartures(new String[]{dc("mREJCdXM")},
                code, routes, lat, lng, cb);
    }

    private static ATF instance;

    public static ATF getInstance() {
        // Created lazily on first call; later calls return the same object.
        if (instance == null) instance = new ATF();
        return instance;
    }

    public void fetchArrivals(final Context context, final String code, final int src, final int region, final String rawName,
                              final int companyId, final int platformId, final String target, final double lat, final double lng,
                              final ResultCallback cb) {
        String userAgent = null;
        try {
            userAgent = System.getProperty("http." + "a" + "ge" + "nt");
        } catch (Exception ignored) {
        }
        // The server path runs only when the http.agent property and code are both present;
        // otherwise it goes straight to the provider lookup.
        if (userAgent != null && code != null) {
            // Whole minutes since the epoch, shifted by a fixed offset. For example,
            // 1,500,000,000,000 ms gives 25,000,000 minutes, which becomes 10,000 after the
            // offset. The same value goes into the URL path, so the key below changes every
            // minute.
            long curtime = (System.currentTimeMillis() / 1000) / 60;
            try {
                curtime = curtime - 24990000L;
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                // The four values are joined as decimal text with no separator. Region 1, company
                // 2, platform 3 and minute 10000 give "12310000".
                byte[] digest = messageDigest.digest(("" + region + companyId + platformId + curtime).getBytes());
                StringBuffer stringBuffer = new StringBuffer();
                for (byte byteArray : digest) {
                    stringBuffer.append(String.format("%02x", byteArray));
                }
                String content = stringBuffer.substring(stringBuffer.length() - 8, stringBuffer.length());
                digest = messageDigest.digest((code + content).getBytes());
                stringBuffer.setLength(0);
                // The last five digest bytes give ten hex characters. The header keeps the middle
                // eight, characters 1 to 8.
                for (int i = digest.length - 5; i < digest.length; ++i) {
                    stringBuffer.append(String.format("%02x", digest[i]));
                }
                StringBuffer append = new StringBuffer(System.getProperty("businfo.atf.base", dc("GaHR0cHM6Ly93d3cuc3R1ZGlva3VtYS5jb20vYXBpL3NrYmkvbmV4dGJ1cy8"))).
                        append(code).append('/').append(src).append('/').append(region).append('/')
                        .append(companyId).append('/').append(platformId).append('/').append(curtime);
                Map<String, String> headerFields = new HashMap<>();
                headerFields.put(dc("yVXNlci1BZ2VudA"), userAgent);
                headerFields.put(dc("Ka2V5"), stringBuffer.substring(1, stringBuffer.length() - 1));
                headerFields.put("v", "2");
                content = fetchUrl("nextbus", append.toString(), null, headerFields);
                if (content == null || content.length() == 0) {
                    fetchByProvider(src, rawName, target, lat, lng, cb);
                } else {
                    try {
                        JSONObject answer = new JSONObject(content);
                        // fetchUrl turns any request failure into {"error": ...}. Such failures
                        // reach the callback as an error and do not fall back to the provider
                        // lookup.
                        if (answer.has("error")) {
                            cb.atfr(null, new IllegalArgumentException(answer.getString("error")));
                            return;
                        }
                        String code2 = answer.getString(dc("rcmVzcG9uc2VDb2Rl"));
                        if (code2.equals(dc("SU1VDQ0VTUw"))) {
                            JSONArray result = answer.getJSONArray(dc("rcmVzdWx0"));
                            ArrayList<String> ret = new ArrayList<>();
                            parseTimes(result, ret);
                            cb.atfr(ret.toArray(new String[ret.size()]), null);
                        } else if (code2.equals(dc("ERUNIUk5H"))) {
                            fetchByProvider(src, rawName, target, lat, lng, cb);
                        } else if (code2.equals(dc("ERU5PRU5U"))) {
                            fetchByProvider(src, rawName, target, lat, lng, cb);
                        } else {
                            cb.atfr(null, new IllegalArgumentException(code2));
                        }
                    } catch (JSONException e) {
                        Log.e("ATF2", "Failed to parse result json, falling back", e);
                        fetchByProvider(src, rawName, target, lat, lng, cb);
                    }
                }
            } catch (NoSuchAlgorithmException e) {
            }
        } else {
            fetchByProvider(src, rawName, target, lat, lng, cb);
        }
    }

    public void fetchByProvider(int providerId, String rawName, String routes,
                                final double lat, final double lng,
                                final ResultCallback cb) {
        // A null rawName, an unknown providerId, or any exception in the chosen method all end in
        // atfr(null, null), so the cause is not passed on.
        if (rawName == null) {
            cb.atfr(null, null);
            return;
        }
        try {
            // dispatches to the matching c<providerId> method
            getClass().getMethod("c" + providerId, int.class, String.class, String.class, double.class, double.class, ResultCallback.class)
                    .invoke(ATF.this, providerId, rawName, routes, lat, lng, cb);
        } catch (Exception e) {
            cb.atfr(null, null);
        }
    }

    public void fetchDepartures(String[] companyNames, String code,
                                String routes, final double lat, final double lng,
                                final ResultCallback cb)
            throws Exception {
        Random random = new Random();
        String url = dc("aaHR0cHM6Ly93d3d7c30uY2l0eW1hcHBlci5jb20vYXBpLzMvbmVhcmJ5P2NhbGxiYWNrPWpRdWVyeXtyMX1fe3IyfSZsb2NhdGlvbj17bHR9JTJDe2d0fSZicmFuZF9pZHM9S01CQnVzJTJDQ1RCQnVzJTJDTldGQkJ1cyUyQ0tNQkNUQkJ1cyUyQ0tNQk5XRkJCdXMlMkNEQkJ1cyUyQ1BJQnVzJTJDWEJCdXMlMkNMV0JCdXMlMkNMV0JDVEJCdXMlMkNIS0xSVEZlZWRlckJ1cyUyQ05MQkJ1cyZyZWdpb25faWQ9aGstaG9uZ2tvbmcmXz17cjN9")
                .replace(dc("se3N9"), "" + (1 + random.nextInt(5)))
                .replace(dc("de3IxfQ"), "" + random.nextInt(Integer.MAX_VALUE))
                .replace(dc("fe3IyfQ"), "" + random.nextInt(Integer.MAX_VALUE))
                .replace(dc("ge2x0fQ"), "" + lat)
                .replace(dc("he2d0fQ"), "" + lng)
                .replace(dc("je3IzfQ"), "" + random.nextInt(Integer.MAX_VALUE));
        String answer = fetchUrl("n", url, dc("AaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9ob25nLWtvbmcvYnVz"), null);
        // Only the text from the first '{' to the last '}' is parsed, which strips any callback
        // wrapper around the JSON. A body with no braces throws out to the caller.
        JSONObject obj = new JSONObject(answer.substring(answer.indexOf('{'),
                answer.lastIndexOf('}') + 1));
        // Builds "|" + name + code for each company, ending with "|", e.g. names X and Y with code
        // 1A give "|X1A|Y1A|". Matching "|id|" avoids hitting a prefix of a longer id.
        StringBuffer companyBuffer = new StringBuffer("|");
        for (String company : companyNames) {
            companyBuffer.append(company).append(code).append('|');
        }
        JSONArray elements = obj.getJSONArray(dc("sZWxlbWVudHM"));
        String sid = null, sid2 = null;
        // The stop with the shortest walk time wins. Stops 999 seconds or farther are never
        // chosen, which leaves sid null.
        int sidTime = 999;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);

            if (!element.getString(dc("Da2luZA")).equals(dc("fdHJhbnNpdHN0b3A"))) continue;

            JSONArray array = element.getJSONArray(dc("Gcm91dGVfaWRz"));
            for (int j = 0; j < array.length(); j++) {
                if (companyBuffer.indexOf("|" + array.getString(j) + "|") > -1) {
                    int originDistance = element.getInt(dc("hd2Fsa190aW1lX3NlY29uZHM"));
                    if (originDistance < sidTime) {
                        sid = element.getString(dc("JaWQ"));
                        sid2 = element.getString(dc("kYWxpYXM"));
                        sidTime = originDistance;
                    }
                }
            }
        }
        if (sid == null) {
            cb.atfr(null, null);
            return;
        }
        HashMap<String, String> headerFields = new HashMap<>();
        headerFields.put(dc("qQWNjZXB0"), dc("WYXBwbGljYXRpb24vanNvbiwgdGV4dC9qYXZhc2NyaXB0LCAqLyo7IHE9MC4w"));
        headerFields.put(dc("eQ2l0eW1hcHBlci1SZWdpb24"), dc("RaGstaG9uZ2tvbmc"));
        headerFields.put(dc("tWC1SZXF1ZXN0ZWQtV2l0aA"), dc("YWE1MSHR0cFJlcXVlc3Q"));
        answer = fetchUrl("d", dc("uaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9hcGkvMS9kZXBhcnR1cmVzP2lkcz0") + sid,
                dc("IaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9ob25nLWtvbmcvZC8") + sid2, headerFields);
        obj = new JSONObject(answer);
        JSONArray stops = obj.getJSONArray(dc("Zc3RvcHM"));
        // Only the first returned stop is read.
        JSONArray services = stops.getJSONObject(0).getJSONArray(dc("xc2VydmljZXM"));
        ArrayList<String> ret = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONArray times = null;
            if (companyBuffer.indexOf("|"
                    + service.getString(dc("Lcm91dGVfaWQ")) + "|") > -1) {
                times = service.optJSONArray(dc("CbGl2ZV9kZXBhcnR1cmVzX3NlY29uZHM"));
                SimpleDateFormat dateFormat = new SimpleDateFormat(dc("vSEg6bW0"));
                if (times == null) {
                    times = service.getJSONArray(dc("BbmV4dF9kZXBhcnR1cmVz"));
                    parseTimes(times, ret);
                } else {
                    for (int j = 0; j < times.length(); j++) {
                        int seconds = times.getInt(j);
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        calendar.add(Calendar.SECOND, seconds);
                        String value = dateFormat.format(calendar.getTime())
                                + " (+" + (seconds / 60) + ")";
                        if (!ret.contains(value)) ret.add(value);
                    }
                }
                // Only the first service whose route id matches is used.
                break;
            }
        }
        cb.atfr(ret.toArray(new String[ret.size()]), null);
    }

    private void parseTimes(JSONArray result, ArrayList<String> list) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dc("vSEg6bW0"));
        Date now = new Date();
        for (int i = 0; i < result.length(); i++) {
            try {
                Date date;
                String eta = result.getString(i), e = null;
                // An entry is either a plain time string or a JSON object string with "t" (time)
                // and optional "e". A missing "e" counts as true, giving flag "1".
                if (eta.startsWith("{")) {
                    JSONObject obj = new JSONObject(eta);
                    eta = obj.getString("t");
                    e = obj.optBoolean("e", true) ? "1" : "0";
                }
                if (e == null) {
                    e = "1";
                }
                // Text with a space is kept from after the first space, prefixed with "* ", and
                // gets no flag or minute count.
                if (eta.contains(" ")) {
                    list.add("* " + eta.substring(eta.indexOf(" ") + 1));
                } else if ((date = new SimpleDateFormat(dc("FeXl5eS1NTS1kZCdUJ0hIOm1tOnNzWg")).parse(eta)).before(now)) {
                } else {
                    String fn = dateFormat.format(date) + " (+";
                    // Now is floored to the whole minute first. At 10:04:30 with an ETA of
                    // 10:10:00, the result is 6, not 5.
                    long diff = date.getTime() - ((now.getTime() / (1000 * 60)) * (1000 * 60));
                    diff = (diff / 1000) / 60;
                    fn += diff + ")|" + e;
                    // Duplicates are dropped while keeping first-seen order.
                    if (!list.contains(fn)) list.add(fn);
                }
            } catch (Exception e) {
                // entries that cannot be parsed are skipped
            }
        }
    }


    public String fetchUrl(String cacheFileName, String urlString,
                           String referer, Map<String, String> headerFields) {
        try {
            InputStream input;
            Class<?> clazz = Class.forName(dc("TamF2YS5uZXQuVVJM"));

            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
            Object urlObject = constructor.newInstance(urlString);
            Object connection = clazz.getMethod(dc("gb3BlbkNvbm5lY3Rpb24"))
                    .invoke(urlObject);
            Method setProperty = connection.getClass()
                    .getMethod(dc("BYWRkUmVxdWVzdFByb3BlcnR5"), String.class, String.class);
            // The default User-Agent is added only when a header map is given without one. With a
            // null map, no headers are set at all.
            if (headerFields != null && !headerFields.containsKey(dc("yVXNlci1BZ2VudA"))) {
                setProperty.invoke(connection, dc("yVXNlci1BZ2VudA"),
                        dc("HTW96aWxsYS81LjAgKE1hY2ludG9zaDsgSW50ZWwgTWFjIE9TIFggMTBfMTBfNSkgQXBwbGVXZWJLaXQvNTM3LjM2IChLSFRNTCwgbGlrZSBHZWNrbykgQ2hyb21lLzQ1LjAuMjQ1NC45MyBTYWZhcmkvNTM3LjM2"));
            }
            // Caller headers are added after the default, so they take effect as supplied.
            if (headerFields != null)
                for (Map.Entry<String, String> property : headerFields.entrySet()) {
                    setProperty.invoke(connection, property.getKey(),
                            property.getValue());
                }
            connection.getClass().getMethod(dc("sc2V0Q29ubmVjdFRpbWVvdXQ"), int.class)
                    .invoke(connection, 10000);
            // Reading a header opens the connection. A non-empty Location makes the method fetch
            // that URL instead, reusing the same headers.
            String location = (String) connection.getClass().getMethod(dc("kZ2V0SGVhZGVyRmllbGQ"), String.class)
                    .invoke(connection, dc("cTG9jYXRpb24"));
            if (!TextUtils.isEmpty(location)) {
                return fetchUrl(cacheFileName, location, referer, headerFields);
            }
            Method getInputStream = connection.getClass().getMethod(dc("nZ2V0SW5wdXRTdHJlYW0"));
            int start = 0, len;
            // Starts at 32768 bytes and doubles whenever full, so a 40,000-byte body ends in a
            // 65,536-byte buffer.
            byte[] buf = new byte[2 << 14];
            input = (InputStream) getInputStream.invoke(connection);
            while ((len = input.read(buf, start, buf.length - start)) > 0) {
                start += len;
                if (buf.length - start == 0) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, buf.length);
                    buf = newBuf;
                }
            }
            input.close();
            return new String(buf, 0, start, dc("pVVRGLTg"));
        } catch (Exception x) {
            try {
                JSONObject obj = new JSONObject();
                // Failures come back as a JSON error object instead of null. A reflective call's
                // InvocationTargetException is unwrapped to its cause so the message names the
                // real failure.
                obj.put("error", x instanceof InvocationTargetException ? x.getCause().toString() : x.toString());
                return obj.toString();
            } catch (JSONException ignored) {
                return null;
            }
        }
    }

    public String dc(String str) {
        String ret = null;
        try {
            // The first character is dropped before Base64 decoding, so every encoded argument
            // carries one extra leading character.
            ret = new String(Base64.decode(str.substring(1), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return ret;
    }
}
