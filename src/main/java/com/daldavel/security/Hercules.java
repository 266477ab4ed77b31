package com.daldavel.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading failure is swallowed, so the class still loads; calling any native method afterwards
 * throws UnsatisfiedLinkError.
 */
@SuppressWarnings("unused")
public class Hercules {
    public static final int mVersion = 20231116;
    public static final JSONObject mAppGuardData = new JSONObject();
    public static long mLastUpdated = 0;
    public static String mUniqueUserId = "";

    public static Context mContext = null;

    static {
        try {
            System.loadLibrary("Hercules");
        } catch(UnsatisfiedLinkError ex) {
        }
    }

    /**
     * Records one event under its absolute id, replacing any earlier entry for that id. A positive
     * id adds "kill": 1, a negative one does not, and 0 is ignored. For example, -7 is stored
     * under "7" without kill.
     */
    static public void setAppGuardData(int id, byte[] value, EventParser parser) {
        if (id == 0) {
            return;
        }

        try {
            boolean kill;
            if (id > 0) {
                kill = true;
            } else {
                kill = false;
                id = -id;
            }
            JSONObject data = new JSONObject();
            // Seconds since the epoch, not milliseconds.
            data.put("time", System.currentTimeMillis()/1000);
            if (kill == true) {
                data.put("kill", 1);
            }
            // A null value, an empty one or a single zero byte means the event has no payload, so
            // no "data" key is written.
            if (value != null && value.length > 0 && (value.length > 1 || value[0] != 0)) {
                Object[] params = null;
                try {
                    // A null parser or a non-String element throws here. Both fall through to the
                    // raw-bytes fallback below.
                    params = parser.parse(id, value);
                    if (params != null && params.length > 0) {
                        if (params.length == 1) {
                            data.put("data", (String) params[0]);
                        } else {
                            JSONArray items = new JSONArray();
                            for(int j=0; j<params.length; j++) {
                                items.put((String) params[j]);
                            }
                            data.put("data", items);
                        }
                    }
                } catch(Exception e) {
                    params = null;
                }
                if (params == null || params.length == 0) {
                    try {
                        // The fallback decodes the raw bytes with the platform default charset.
                        data.put("data", new String(value, 0, value.length));
                    } catch(Exception e) {}
                }
            }
            mAppGuardData.put(String.valueOf(0<id ? id : -id), data);
            mLastUpdated = System.currentTimeMillis()/1000;
        } catch(Exception e) {}
    }

    static public String getAppGuardData() {
        return mAppGuardData.toString();
    }

    /**
     * Returns "" unless the client class loads and reports a version. The Sdk and Extra parts are
     * added in hex, each only when its class is present. If Extra is missing, the Sdk part is
     * kept.
     */
    static public String getAppguardVersion() {
        String rev = "";
        try {
            Class<?> cls = Class.forName("com.inca.security.AppGuard.AppGuardClient");
            rev = (String)cls.getDeclaredMethod("getVersion").invoke(cls.newInstance());
            if (rev == null) {
                rev = "";
            } else {
                try {
                    Class<?> sdk_cls = Class.forName("com.inca.security.AppGuard.Sdk.Version");
                    int ver = sdk_cls.getField("SDK_VERSION").getInt(null);
                    rev += " Sdk:"+String.format("%x", ver);

                    Class<?> extra_cls = Class.forName("com.inca.security.AppGuard.Extra.Version");
                    ver = extra_cls.getField("EXTRA_VERSION").getInt(null);
                    rev += " Extra:"+String.format("%x", ver);
                } catch(Exception e) {}
            }
        } catch(Exception e) {}
        return rev;
    }

    /**
     * Reads a private client field by reflection. Any missing class, field or method gives "". A
     * revision of 0 or less also gives "".
     */
    static public String getXigncodeVersion() {
        String rev = "";
        try {
            Class<?> cls = Class.forName("com.wellbia.xigncode.XigncodeClient");
            Object instance = cls.getMethod("getInstance").invoke(null);
            Field field = cls.getDeclaredField("mXigncodeClient");
            field.setAccessible(true);
            Object client = field.get(instance);
            if (client == null) {
                return "";
            }

            Class<?> client_cls = client.getClass();
            Method getRev = client_cls.getDeclaredMethod("ZCWAVE_GetRevision");
            getRev.setAccessible(true);
            int revision = (Integer)getRev.invoke(client);
            if (revision > 0) {
                rev = "Rev:"+revision;
                Field jar_ver = client_cls.getDeclaredField("JAR_VERSION");
                jar_ver.setAccessible(true);
                int ver = jar_ver.getInt(client);
                rev += " Sdk:"+ver;
            }
        } catch(Exception e) {}
        return rev;
    }

    /**
     * The user id is passed on only when the Sdk.Version class is absent. When that class loads,
     * this returns without calling setUserId.
     */
    static public void setAppguardUserId(String uid) {
        try {
            Class<?> cls = Class.forName("com.inca.security.AppGuard.Sdk.Version");
            return;
        } catch(Exception e) {}
        try {
            Class<?> cls = Class.forName("com.inca.security.AppGuard.AppGuardClient");
            cls.getDeclaredMethod("setUserId", String.class).invoke(cls.newInstance(), uid);
        } catch(Exception e) {}
    }

    /**
     * mContext must be set beforehand. Otherwise the exception is caught and the result is false.
     */
    static public boolean getVPNConnStatus() {
        try {
            ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        } catch(Exception e) {}
        return false;
    }

    /**
     * Only a non-empty proxy host counts. The port plays no part in the result.
     */
    static public boolean getProxyConnStatus() {
        try {
            ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo info = manager.getDefaultProxy();
            String addr = null;
            String port = null;
            if (info != null) {
                addr = info.getHost();
                port = Integer.valueOf(info.getPort()).toString();
            }
            if (addr != null && !addr.equals("")) {
                return true;
            }
        } catch(Exception e) {}
        return false;
    }

    /**
     * A null postData sends a GET; otherwise the bytes are POSTed as octet-stream. Returns the
     * whole body in memory, or null on any failure, including error statuses that make
     * getInputStream throw.
     */
    static public byte[] HttpRequest(String url, byte[] postData) {
        try {
            URL address = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)address.openConnection();
            try {
                conn.setDoOutput(postData != null);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                if (postData == null) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream os = conn.getOutputStream();
                    os.write(postData);
                    os.close();
                }
                InputStream is = conn.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int nb;
                while ((nb = is.read(buffer)) >= 0) {
                    baos.write(buffer, 0, nb);
                }
                byte[] result = baos.toByteArray();
                is.close();
                baos.close();

                return result;
            } finally {
                // Runs on success and on failure alike.
                conn.disconnect();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The id is cached in memory and in preferences, so it stays the same for the life of the app
     * data.
     */
    static public String getUniqueInstanceId(Activity activity) {
        if(mUniqueUserId == null || mUniqueUserId.equals("")) {
            SharedPreferences pref = activity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);
            mUniqueUserId = pref.getString("unique-instance-id", "");
            if(mUniqueUserId == null || mUniqueUserId.equals("")) {
                String uuid_str = UUID.randomUUID().toString();
                // Keeps the first 12 hex digits and skips the hyphen at index 8, giving at most 48
                // bits.
                uuid_str = uuid_str.substring(0, 8) + uuid_str.substring(9, 13);
                BigInteger uuid = new BigInteger(uuid_str, 16);
                BigInteger mask = new BigInteger("1000000000000");
                // Reduces to 12 decimal digits. For example, hex 0000000f4240 is 1000000, padded
                // to 000001000000, which becomes "0000-0100-0000".
                uuid = uuid.remainder(mask).abs();
                uuid_str = String.format(Locale.US, "%012d", uuid);
                mUniqueUserId = uuid_str.substring(0, 4) + "-" + uuid_str.substring(4, 8) + "-" + uuid_str.substring(8, 12);
                pref.edit().putString("unique-instance-id", mUniqueUserId).apply();
            }
        }
        return mUniqueUserId;
    }

    static public native int initialize(Activity activity, String name);
    static public native void setDeviceId(String id);
    static public native void setPlayerId(String id);
    static public native void setDevBuild(String build);

}
