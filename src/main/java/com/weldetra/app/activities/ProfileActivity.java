/*
 * Shows the signed-in user's personnel profile, lets them edit it and saves it back to the
 * backend. On start the fields are locked, filled at once from cached session values, then
 * overwritten by a POST that fetches the full profile. The single action button first unlocks the
 * editable fields and, on the next press, validates them and posts every editable value. A
 * successful save refreshes the fields and rewrites the session, and the photo path is cached in
 * the session and loaded into the image view. All requests share one Volley queue that is stopped
 * when the screen is destroyed.
 */
package com.weldetra.app.activities;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldetra.app.R;
import com.weldetra.app.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private ImageButton btnBack;

    private EditText etFullname;
    private EditText etAppointment;
    private EditText etPosition;
    private EditText etDesignation;
    private EditText etAddress;
    private EditText etBirthday;
    private EditText etAge;
    private EditText etMaritalStatus;
    private EditText etContactNumber;
    private EditText etEmergencyContact;
    private EditText etEmergencyContactNumber;
    private EditText etSex;
    private EditText etDateHired;
    private EditText etEmail;

    private EditText etUsername;
    private EditText etStatus;
    private Button btnSaveProfile;

    private ImageView imgProfile;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    /**
     * Last known photo path, from the session or the server; it is the fallback stored in the
     * session when a save response has no photo_path.
     */
    private String currentPhotoPath = "";

    /**
     * Decides what the action button does and whether the date fields open a picker;
     * setProfileData reapplies it so refilling fields never changes the lock state.
     */
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        sessionManager = new SessionManager(this);
        // Every profile, save and photo request goes through this one queue, so stopping it in
        // onDestroy halts all of them together.
        requestQueue = Volley.newRequestQueue(this);

        // Order matters: views must be bound before setEditMode touches them, and cached session
        // values appear first so the screen is not blank while loadProfile waits for the server.
        initializeViews();
        setEditMode(false);
        loadSessionInformation();
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    private void initializeViews() {
        btnBack = findViewById(R.id.btnBack);

        imgProfile = findViewById(R.id.imgProfile);
        etFullname = findViewById(R.id.etFullname);
        etAppointment = findViewById(R.id.etAppointment);
        etPosition = findViewById(R.id.etPosition);
        etDesignation = findViewById(R.id.etDesignation);
        etAddress = findViewById(R.id.etAddress);
        etBirthday = findViewById(R.id.etBirthday);
        etAge = findViewById(R.id.etAge);
        etMaritalStatus = findViewById(R.id.etMaritalStatus);
        etContactNumber = findViewById(R.id.etContactNumber);
        etEmergencyContact = findViewById(R.id.etEmergencyContact);
        etEmergencyContactNumber = findViewById(R.id.etEmergencyContactNumber);
        etSex = findViewById(R.id.etSex);
        etDateHired = findViewById(R.id.etDateHired);
        etEmail = findViewById(R.id.etEmail);

        etUsername = findViewById(R.id.etUsername);
        etStatus = findViewById(R.id.etStatus);

        btnSaveProfile = findViewById(R.id.btnSaveProfile);

        btnBack.setOnClickListener(v -> finish());

        // The same button toggles into edit mode and, once there, submits; setEditMode relabels it
        // to match the next action.
        btnSaveProfile.setOnClickListener(v -> {
            if (!isEditMode) {
                setEditMode(true);
            } else {
                updateProfile();
            }
        });

        // Date fields open a picker instead of free typing, but only while editing.
        etBirthday.setOnClickListener(v -> {
            if (isEditMode) {
                showDatePicker(etBirthday);
            }
        });

        etDateHired.setOnClickListener(v -> {
            if (isEditMode) {
                showDatePicker(etDateHired);
            }
        });

        // Gives the age field a numeric keyboard; the value is still sent as text.
        etAge.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void setEditMode(boolean editable) {
        isEditMode = editable;

        // These fields are the editable set; updateProfile posts the same fields, while username
        // and status are shown but never sent.
        EditText[] editableFields = new EditText[]{
                etFullname,
                etAppointment,
                etPosition,
                etDesignation,
                etAddress,
                etBirthday,
                etAge,
                etMaritalStatus,
                etContactNumber,
                etEmergencyContact,
                etEmergencyContactNumber,
                etSex,
                etDateHired,
                etEmail
        };

        // All four flags are switched together so a locked field neither takes input nor reacts to
        // taps.
        for (EditText field : editableFields) {
            field.setEnabled(editable);
            field.setFocusable(editable);
            field.setFocusableInTouchMode(editable);
            field.setClickable(editable);
        }

        // Username and status are never editable
        etUsername.setEnabled(false);
        etUsername.setFocusable(false);
        etUsername.setFocusableInTouchMode(false);
        etUsername.setClickable(false);

        etStatus.setEnabled(false);
        etStatus.setFocusable(false);
        etStatus.setFocusableInTouchMode(false);
        etStatus.setClickable(false);

        if (editable) {
            btnSaveProfile.setText("SAVE CHANGES");
        } else {
            btnSaveProfile.setText("EDIT PROFILE");

            // Clearing focus when locking means no field keeps a cursor after a save or on first
            // display.
            View currentFocus = getCurrentFocus();

            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    /**
     * Fills only non-empty cached values, leaving a field untouched when the session has nothing
     * for it.
     */
    private void loadSessionInformation() {
        String savedFullname = sessionManager.getFullname();
        String savedPosition = sessionManager.getPosition();
        String savedPhotoPath = sessionManager.getPhotoPath();

        if (savedFullname != null && !savedFullname.isEmpty()) {
            etFullname.setText(savedFullname);
        }

        if (savedPosition != null && !savedPosition.isEmpty()) {
            etPosition.setText(savedPosition);
        }

        if (savedPhotoPath != null && !savedPhotoPath.isEmpty()) {
            currentPhotoPath = savedPhotoPath;
            loadProfilePhoto(savedPhotoPath);
        }
    }

    /**
     * Without a user id the screen closes at once; otherwise it posts user_id and fills the form
     * from the response's user object.
     */
    private void loadProfile() {
        String userId = sessionManager.getUserId();

        if (userId == null || userId.isEmpty()) {
            Toast.makeText(
                    this,
                    "Session expired. Please log in again.",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://api-server.example/backend/api/get_profile.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = json.optBoolean("success", false);

                        // A well-formed reply with success false shows the server's message, or a
                        // default, and leaves the cached values in place.
                        if (!success) {
                            String message = json.optString(
                                    "message",
                                    "Unable to load profile."
                            );

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // getJSONObject throws when user is missing, which lands in the catch
                        // below and shows a read error.
                        JSONObject user = json.getJSONObject("user");
                        setProfileData(user);

                    } catch (Exception e) {
                        Toast.makeText(
                                this,
                                "Unable to read profile information.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> Toast.makeText(
                        this,
                        "Unable to connect to the server.",
                        Toast.LENGTH_LONG
                ).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Every key falls back to an empty string, so a key missing from the server reply clears that
     * field rather than keeping an older value.
     */
    private void setProfileData(JSONObject user) {
        etFullname.setText(user.optString("fullname", ""));
        etAppointment.setText(user.optString("appointment", ""));
        etPosition.setText(user.optString("position", ""));
        etDesignation.setText(user.optString("designation", ""));
        etAddress.setText(user.optString("address", ""));
        etBirthday.setText(user.optString("birthday", ""));
        etAge.setText(user.optString("age", ""));
        etMaritalStatus.setText(user.optString("marital_status", ""));
        etContactNumber.setText(user.optString("contact_number", ""));
        etEmergencyContact.setText(user.optString("emergency_contact", ""));
        etEmergencyContactNumber.setText(user.optString("emergency_contact_number", ""));
        etSex.setText(user.optString("sex", ""));
        etDateHired.setText(user.optString("date_hired", ""));
        etEmail.setText(user.optString("email", ""));

        etUsername.setText(user.optString("username", ""));
        etStatus.setText(user.optString("status", ""));

        // currentPhotoPath is replaced even with an empty value, but only a non-empty path is
        // cached in the session and loaded.
        currentPhotoPath = user.optString("photo_path", "");

        if (!currentPhotoPath.isEmpty()) {
            sessionManager.setPhotoPath(currentPhotoPath);
            loadProfilePhoto(currentPhotoPath);
        }

        etUsername.setEnabled(false);
        etStatus.setEnabled(false);

        // setText does not change enabled state, so reapplying the current mode keeps editable
        // fields locked or unlocked as before the refill.
        setEditMode(isEditMode);
    }

    /**
     * Requires a session user id, a non-blank full name and a non-blank email; any failed check
     * returns before a request is made.
     */
    private void updateProfile() {
        String userId = sessionManager.getUserId();

        if (userId == null || userId.isEmpty()) {
            Toast.makeText(
                    this,
                    "Session expired. Please log in again.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        String fullname = etFullname.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        if (fullname.isEmpty()) {
            etFullname.setError("Full name is required.");
            etFullname.requestFocus();
            return;
        }

        if (email.isEmpty()) {
            etEmail.setError("Email is required.");
            etEmail.requestFocus();
            return;
        }

        // Disabling the button while the save is in flight stops a second press from posting the
        // form again.
        btnSaveProfile.setEnabled(false);
        btnSaveProfile.setText("SAVING...");

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://api-server.example/backend/api/update_profile.php",
                response -> {
                    // The button is re-enabled on every response; only failure paths restore the
                    // SAVE CHANGES label, because success leaves edit mode and relabels it.
                    btnSaveProfile.setEnabled(true);

                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = json.optBoolean("success", false);
                        String message = json.optString(
                                "message",
                                "Unable to update profile."
                        );

                        if (!success) {
                            btnSaveProfile.setText("SAVE CHANGES");

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // optJSONObject returns null when user is absent; the save still counts as
                        // successful and only leaves edit mode.
                        JSONObject user = json.optJSONObject("user");

                        if (user != null) {
                            // Refilling here runs setEditMode(true) because edit mode is still on;
                            // the later setEditMode(false) then locks the form.
                            setProfileData(user);

                            // Session values prefer the server's reply, with local fallbacks: if
                            // the reply has no fullname, the trimmed typed name is stored instead.
                            String updatedFullname = user.optString("fullname", fullname);
                            // Position falls back to an empty string, not to the earlier session
                            // value.
                            String updatedPosition = user.optString("position", "");
                            String updatedPhotoPath = user.optString(
                                    "photo_path",
                                    currentPhotoPath
                            );

                            // The role is carried over from the current session because the reply
                            // is not read for it.
                            sessionManager.createSession(
                                    user.optString("id", userId),
                                    user.optString("username", sessionManager.getUsername()),
                                    updatedFullname,
                                    updatedPosition,
                                    sessionManager.getRole()
                            );

                            sessionManager.setPhotoPath(updatedPhotoPath);

                            currentPhotoPath = updatedPhotoPath;
                        }

                        setEditMode(false);

                        Toast.makeText(
                                this,
                                "Profile updated successfully.",
                                Toast.LENGTH_LONG
                        ).show();

                    } catch (Exception e) {
                        btnSaveProfile.setText("SAVE CHANGES");

                        Toast.makeText(
                                this,
                                "Invalid server response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    btnSaveProfile.setEnabled(true);
                    btnSaveProfile.setText("SAVE CHANGES");

                    Toast.makeText(
                            this,
                            "Unable to connect to the server.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            // Runs when Volley builds the body, reading the fields at that moment; each value is
            // trimmed by getValue.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_id", userId);

                params.put("fullname", getValue(etFullname));
                params.put("appointment", getValue(etAppointment));
                params.put("position", getValue(etPosition));
                params.put("designation", getValue(etDesignation));
                params.put("address", getValue(etAddress));
                params.put("birthday", getValue(etBirthday));
                params.put("age", getValue(etAge));
                params.put("marital_status", getValue(etMaritalStatus));
                params.put("contact_number", getValue(etContactNumber));
                params.put("emergency_contact", getValue(etEmergencyContact));
                params.put(
                        "emergency_contact_number",
                        getValue(etEmergencyContactNumber)
                );
                params.put("sex", getValue(etSex));
                params.put("date_hired", getValue(etDateHired));
                params.put("email", getValue(etEmail));

                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Returns trimmed text, or an empty string for a null view, so a missing field posts as empty.
     */
    private String getValue(EditText editText) {
        if (editText == null) {
            return "";
        }

        return editText.getText().toString().trim();
    }

    /**
     * Opens at today's date and writes the choice as yyyy-MM-dd into the given field.
     */
    private void showDatePicker(EditText targetField) {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    Calendar selectedDate = Calendar.getInstance();
                    // The dialog's month is zero-based like Calendar's, so it is passed straight
                    // through; month index 2 formats as 03 in the MM slot.
                    selectedDate.set(year, month, dayOfMonth);

                    SimpleDateFormat format = new SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.getDefault()
                    );

                    targetField.setText(format.format(selectedDate.getTime()));
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        datePickerDialog.show();
    }

    /**
     * Resolves the stored path to a full image URL and loads it into imgProfile, showing the
     * default profile drawable if the download fails.
     */
    private void loadProfilePhoto(String path) {
        if (path == null || path.trim().isEmpty() || imgProfile == null) {
            return;
        }

        String imageUrl;

        // Absolute http or https paths are used unchanged; anything else is treated as relative to
        // the backend.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            imageUrl = path;
        } else {
            // Relative photo paths are served from the backend root
            String root = "https://api-server.example/backend/api/".replace("api/", "");

            // Paths already under assets/ are appended directly, while a bare file name such as
            // abc.jpg becomes root plus assets/personnel_photos/abc.jpg.
            if (path.startsWith("assets/")) {
                imageUrl = root + path;
            } else {
                imageUrl = root + "assets/personnel_photos/" + path;
            }
        }

        ImageRequest imageRequest = new ImageRequest(
                imageUrl,
                bitmap -> {
                    if (imgProfile != null) {
                        imgProfile.setImageBitmap(bitmap);
                    }
                },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.RGB_565,
                error -> imgProfile.setImageResource(R.drawable.ic_profile)
        );

        requestQueue.add(imageRequest);
    }
}
