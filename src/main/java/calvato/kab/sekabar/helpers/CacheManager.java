/*
 * Stores every piece of cached state under its own key in one private SharedPreferences file,
 * named PREF_NAME. New instances in any activity therefore read the same values. Writes use apply:
 * a later read through any instance sees them at once, while the disk write finishes in the
 * background. The passwords of protected mails are kept as one Gson JSON list, and
 * setProtectedMailsOpen rewrites the whole list each time.
 */
package calvato.kab.sekabar.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import calvato.kab.sekabar.models.MailPassword;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's cached state in SharedPreferences: the login, the user as JSON, the pending device
 * token flag and the passwords of protected mails already opened.
 */
public class CacheManager {

    private static final String PREF_NAME = "sekabar";
    private static final String KEY_LOGIN = "is_login";
    private static final String KEY_USER = "user";
    private static final String KEY_FCM_TOKEN_REMOVED = "fcm_token_removed";
    private static final String KEY_PROTECTED_MAILS_OPEN = "protected_mails_open";

    private SharedPreferences pref;
    private Gson gson = new Gson();

    public CacheManager(Context context) {
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return pref.getBoolean(KEY_LOGIN, false);
    }

    public void setLogin(boolean login) {
        pref.edit().putBoolean(KEY_LOGIN, login).apply();
    }

    public String getUser() {
        // Null until a login has stored a user, and null again after the key is cleared.
        return pref.getString(KEY_USER, null);
    }

    public void setUser(String user) {
        pref.edit().putString(KEY_USER, user).apply();
    }

    public String getFCMTokenRemoved() {
        // Null means no token work is pending. LoginActivity stores a non-null mark, and
        // MainActivity is meant to clear it.
        return pref.getString(KEY_FCM_TOKEN_REMOVED, null);
    }

    public void setFCMTokenRemoved(String token) {
        pref.edit().putString(KEY_FCM_TOKEN_REMOVED, token).apply();
    }

    public List<MailPassword> getProtectedMailsOpen() {
        // When the key is absent, Gson returns null for the null text, and the caller gets a new
        // empty list instead.
        List<MailPassword> list = gson.fromJson(pref.getString(KEY_PROTECTED_MAILS_OPEN, null),
                new TypeToken<List<MailPassword>>() {}.getType());
        return list != null ? list : new ArrayList<MailPassword>();
    }

    /**
     * Keeps the password for its incoming_id, replacing an older one. Null forgets them all.
     */
    public void setProtectedMailsOpen(MailPassword mailPassword) {
        if (mailPassword == null) {
            // Removing the key, rather than writing an empty list, makes the getter fall back to
            // its empty list.
            pref.edit().remove(KEY_PROTECTED_MAILS_OPEN).apply();
            return;
        }

        List<MailPassword> list = getProtectedMailsOpen();
        // Example: stored [(5,a), (7,b)] plus (5,c) gives [(7,b), (5,c)]. At most one entry per
        // incoming_id is kept, and a replaced entry moves to the end.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).incoming_id == mailPassword.incoming_id) {
                list.remove(i);
                break;
            }
        }
        list.add(mailPassword);
        pref.edit().putString(KEY_PROTECTED_MAILS_OPEN, gson.toJson(list)).apply();
    }
}
