/*
 * Static helpers that read device strings from Build, pick a random colour from a named colour
 * array, and check whether a network is connected.
 */
package calvato.kab.sekabar.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Random;

public class Tools {

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceSerial() {
        return Build.SERIAL;
    }

    public static String getDeviceOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * A random colour from the array resource "mdcolor_" + shade, for example mdcolor_400.
     */
    public static int getRandomColor(Context ctx, String shade) {
        // The array is looked up by name at run time, so the shade must match an existing
        // "mdcolor_" array resource.
        int arrayId = ctx.getResources().getIdentifier("mdcolor_" + shade, "array", ctx.getPackageName());
        TypedArray colors = ctx.getResources().obtainTypedArray(arrayId);
        // nextInt(length) yields an index from 0 to length - 1. With 10 colours that is 0 to 9. A
        // colour that cannot be read falls back to 0.
        int color = colors.getColor(new Random().nextInt(colors.length()), 0);
        // A TypedArray must be recycled after use, so the colour is read first.
        colors.recycle();
        return color;
    }

    public static boolean networkChecker(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No ConnectivityManager, or no active network, gives false.
        return info != null && info.isConnected();
    }
}
