/*
 * Helpers that read the app's manifest meta-data and the device and network values that requests
 * carry. Most of them turn a missing value or a caught error into "", null, -1 or "unknown" rather
 * than throwing. The phone-state values go through one permission check, and the device UUID is
 * created once and then kept in preferences.
 */
package app.gamesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Reads the application's meta-data and the device fields the requests carry.
 */
public class DeviceInfo {

    /**
     * Application meta-data as a string, null when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; without it the bundle would be
            // null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            // String.valueOf also accepts meta-data that Android stored as a number, so an integer
            // 123 comes back as "123".
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Application meta-data as a number, -1 when absent or not a number.
     */
    public static int readInt(Context context, String key) {
        try {
            // An absent key gives parseInt(null), which throws NumberFormatException, so both
            // absent keys and text like "abc" give -1.
            return Integer.parseInt(getMetaData(context, key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * MAC address of the first network interface that has one.
     */
    public static String getMac(Activity activity) {
        try {
            // Interfaces are taken in the order the system lists them; one without a hardware
            // address, such as loopback, is skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02x prints a byte as two lowercase hex digits, negative bytes included,
                        // so bytes 0x0A, 0xFF become "0a:ff".
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * ANDROID_ID.
     */
    public static String getAndroidId(Activity activity) {
        // A null id is turned into "".
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * IMEI, "" without the phone-state permission.
     */
    public static String getImei(Activity activity) {
        try {
            // telephony() throws SecurityException without the permission; the catch turns that,
            // and any other error, into "".
            String imei = telephony(activity).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * IMSI, "" without the phone-state permission.
     */
    public static String getImsi(Activity activity) {
        try {
            String imsi = telephony(activity).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Activity activity) {
        // The permission is checked here so both IMEI and IMSI fail the same way without it.
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(Manifest.permission.READ_PHONE_STATE);
        }
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first IPv4 address that is not loopback, "" when there is none.
     */
    public static String getIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped; the first match in interface order
                    // wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The device serial number, "unknown" when it cannot be read.
     */
    public static String getSerial() {
        try {
            // getSerial can throw without the needed permission; Build.UNKNOWN is the string
            // "unknown".
            return Build.getSerial();
        } catch (Exception e) {
            return Build.UNKNOWN;
        }
    }

    /**
     * A device id that stays the same across runs: made once and kept in the preferences.
     */
    public static String getUuid() {
        // Stored per productCode under "uuid"; the first call finds "" and saves a random UUID,
        // and later calls return that one.
        PrefStore store = new PrefStore(SdkApplication.context, SdkConfig.productCode + "_device");
        String uuid = store.getString("uuid");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            store.putString("uuid", uuid);
        }
        return uuid;
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String model() {
        return Build.MODEL;
    }

    /**
     * The version name of the app, "" when it cannot be read.
     */
    public static String appVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
