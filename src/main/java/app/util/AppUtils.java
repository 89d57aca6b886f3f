/*
 * Small helpers over the app context and its default SharedPreferences: an installation id made
 * once, the bearer header for web API calls built from AuthService's stored token, the text of an
 * asset, and a plain error dialog.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.core.db.service.AuthService;

import com.belsanex.shared.App;

import java.io.IOException;
import java.util.UUID;

public final class AppUtils {
    public static final String PREF_DEVICE_ID = "pref_device_id";

    /** This installation's id, made once and kept in the default SharedPreferences. */
    public static synchronized String defaultDeviceId() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.mContext);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        // Because the method is synchronized, two threads cannot each make an id. apply writes to
        // disk in the background, but later reads in the process already see the new id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** "Bearer " + the token AuthService.refreshToken() stored ("" before the first sign-in). */
    public static String getAuthorizationHeader() {
        return "Bearer " + PreferenceManager.getDefaultSharedPreferences(App.mContext).getString(AuthService.PREF_AUTH_TOKEN, "");
    }

    /** The whole text (UTF-8) of one of the app's assets. */
    public static String readAssetString(String assetName) throws IOException {
        // readAll reads the asset as UTF-8 and closes its stream.
        return AuthService.readAll(App.mContext.getAssets().open(assetName));
    }

    public static void showErrorDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
