/*
 * Wraps one private SharedPreferences file. createSession writes the person's fields and a
 * logged-in flag in a single edit. The getters read them back as empty text, or false, when
 * absent. logout clears every key, photo path included.
 */
package com.weldetra.app.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in person, kept in SharedPreferences across app starts.
 */
public class SessionManager {

    private static final String PREFS_NAME = "dpos_session";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_FULLNAME = "fullname";
    private static final String KEY_POSITION = "position";
    private static final String KEY_ROLE = "role";
    private static final String KEY_PHOTO_PATH = "photo_path";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        // The file is found by name, so every SessionManager built from any Context of the app
        // shares the same stored session.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void createSession(String id, String username, String fullname, String position, String role) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getter called right after sees the new session.
        preferences.edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_USER_ID, id)
                .putString(KEY_USERNAME, username)
                .putString(KEY_FULLNAME, fullname)
                .putString(KEY_POSITION, position)
                .putString(KEY_ROLE, role)
                .apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, "");
    }

    public String getFullname() {
        return preferences.getString(KEY_FULLNAME, "");
    }

    public String getPosition() {
        return preferences.getString(KEY_POSITION, "");
    }

    public String getRole() {
        return preferences.getString(KEY_ROLE, "");
    }

    public String getPhotoPath() {
        return preferences.getString(KEY_PHOTO_PATH, "");
    }

    /**
     * Kept out of createSession, so a sign-in leaves any earlier photo path in place until this is
     * called.
     */
    public void setPhotoPath(String photoPath) {
        preferences.edit().putString(KEY_PHOTO_PATH, photoPath).apply();
    }

    public void logout() {
        // After clear, isLoggedIn returns false and each getter returns empty text.
        preferences.edit().clear().apply();
    }
}
