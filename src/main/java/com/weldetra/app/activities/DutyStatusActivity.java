/*
 * Shows the signed-in user's duty state and today's duty assignment on one screen. onCreate looks
 * up the views and starts two independent Volley POST requests. One request fills the post and
 * time views, and the other sets the on/off duty display. Each failure path falls back to a fixed
 * default text. Both responses also write the location status and description views, so whichever
 * callback runs last decides what those show.
 */
package com.weldetra.app.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldetra.app.R;
import com.weldetra.app.session.SessionManager;
import com.google.android.material.card.MaterialCardView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DutyStatusActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    private TextView txtDutyStatus;
    private TextView txtDutyDescription;
    private TextView txtDutyPost;
    private TextView txtStartTime;
    private TextView txtEndTime;
    private TextView txtLocationStatus;
    private TextView txtLocationDescription;
    private TextView statusIndicatorText;
    private MaterialCardView statusIndicator;

    /**
     * Written by updateStatus and by the status response handler, so it holds the last state
     * shown. It starts false until a response arrives.
     */
    private boolean isOnDuty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, or they find no views and later setText
        // calls fail.
        setContentView(R.layout.activity_duty_status);

        sessionManager = new SessionManager(this);

        ImageButton btnBack = findViewById(R.id.btnBack);
        txtDutyStatus = findViewById(R.id.txtDutyStatus);
        txtDutyDescription = findViewById(R.id.txtDutyDescription);
        txtDutyPost = findViewById(R.id.txtDutyPost);
        txtStartTime = findViewById(R.id.txtStartTime);
        txtEndTime = findViewById(R.id.txtEndTime);
        txtLocationStatus = findViewById(R.id.txtLocationStatus);
        txtLocationDescription = findViewById(R.id.txtLocationDescription);
        statusIndicator = findViewById(R.id.statusIndicator);
        statusIndicatorText = findViewById(R.id.statusIndicatorText);

        btnBack.setOnClickListener(v -> finish());

        // Both requests are in flight at once, and their order of completion is not fixed. Volley
        // runs the response callbacks on the main thread, so they may touch the views directly.
        loadTodayAssignment();
        loadDutyStatus();
    }

    private void loadTodayAssignment() {
        // The same session id is sent here as personnel_id and in loadDutyStatus as user_id.
        String personnelId = sessionManager.getUserId();

        // With no id, no request is made and the screen shows the no-assignment texts at once.
        if (personnelId == null || personnelId.isEmpty()) {
            showNoAssignment();
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://duty-api.example/backend/api/get_today_assignment.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        // Both success and has_assignment default to false, so a reply lacking
                        // either key is treated as having no assignment.
                        boolean success = json.optBoolean("success", false);

                        if (!success) {
                            showNoAssignment();
                            return;
                        }

                        boolean hasAssignment = json.optBoolean("has_assignment", false);

                        if (!hasAssignment) {
                            showNoAssignment();
                            return;
                        }

                        // getJSONObject throws if "assignment" is missing or not an object; the
                        // catch below then shows the no-assignment state.
                        JSONObject assignment = json.getJSONObject("assignment");

                        // A missing post_name shows "No duty post". Missing or empty times show
                        // "--:--", and any other time value goes through formatDisplayTime.
                        String postName = assignment.optString("post_name", "No duty post");
                        String startTime = assignment.optString("start_time", "");
                        String endTime = assignment.optString("end_time", "");

                        txtDutyPost.setText(postName);
                        txtStartTime.setText(startTime.isEmpty() ? "--:--" : formatDisplayTime(startTime));
                        txtEndTime.setText(endTime.isEmpty() ? "--:--" : formatDisplayTime(endTime));

                        txtLocationDescription.setText(
                                "Your GPS location is verified against your assigned duty post."
                        );

                    } catch (Exception e) {
                        // Catches malformed JSON as well as a missing assignment object, so any
                        // unreadable reply looks the same as having no duty.
                        showNoAssignment();
                    }
                },
                error -> showNoAssignment()
        ) {
            // Volley sends these pairs as the form-encoded body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("personnel_id", personnelId);
                return params;
            }
        };

        // Each load builds its own queue rather than sharing one across the activity.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Stopped once its one request has finished, so its threads end.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    private void loadDutyStatus() {
        String userId = sessionManager.getUserId();

        if (userId == null || userId.isEmpty()) {
            updateStatus(false);
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://duty-api.example/backend/api/get_duty_status.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        boolean success = json.optBoolean("success", false);

                        if (!success) {
                            updateStatus(false);
                            return;
                        }

                        // A missing is_on_duty key counts as off duty, the same as a failed reply.
                        isOnDuty = json.optBoolean("is_on_duty", false);
                        updateStatus(isOnDuty);

                    } catch (Exception e) {
                        updateStatus(false);
                    }
                },
                error -> updateStatus(false)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        // Stopped once its one request has finished, so its threads end.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Sets every text and colour for the chosen state, so each call fully replaces the previous
     * display. This includes the location views, which the assignment load also writes.
     */
    private void updateStatus(boolean onDuty) {
        isOnDuty = onDuty;

        if (onDuty) {
            txtDutyStatus.setText("ON DUTY");
            txtDutyStatus.setTextColor(Color.rgb(34, 150, 83));

            txtDutyDescription.setText("You are currently on duty.");

            statusIndicator.setCardBackgroundColor(Color.rgb(34, 150, 83));
            statusIndicatorText.setText("✓");

            txtLocationStatus.setText("Duty location monitoring is active");
            txtLocationStatus.setTextColor(Color.rgb(34, 150, 83));
            txtLocationDescription.setText(
                    "Your location is being monitored while you are on duty."
            );

        } else {
            txtDutyStatus.setText("OFF DUTY");
            txtDutyStatus.setTextColor(Color.rgb(190, 45, 45));

            txtDutyDescription.setText("You haven't started today's duty.");

            statusIndicator.setCardBackgroundColor(Color.rgb(190, 45, 45));
            statusIndicatorText.setText("!");

            txtLocationStatus.setText("Location verification inactive");
            txtLocationStatus.setTextColor(Color.rgb(105, 105, 115));
            txtLocationDescription.setText(
                    "Start your duty to activate GPS-based location monitoring."
            );
        }
    }

    /**
     * Leaves the duty status views alone and changes only the assignment and location views.
     */
    private void showNoAssignment() {
        txtDutyPost.setText("No duty assignment");
        txtStartTime.setText("--:--");
        txtEndTime.setText("--:--");

        txtLocationStatus.setText("No active assignment");
        txtLocationStatus.setTextColor(Color.rgb(190, 45, 45));
        txtLocationDescription.setText("You do not have an assigned duty post for today.");
    }

    // Tries each known input format in turn; returns the raw value if none matches.
    private String formatDisplayTime(String time) {
        // Order matters: the first format that parses the whole value wins, for example "14:30:00"
        // matches "HH:mm:ss" and is shown as "02:30 PM".
        String[] inputFormats = {
                "HH:mm:ss",
                "HH:mm",
                "hh:mm a",
                "h:mm a"
        };

        for (String inputFormat : inputFormats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.getDefault());
                // Non-lenient parsing rejects out-of-range fields, such as "25:00" under "HH:mm",
                // instead of rolling them over.
                sdf.setLenient(false);

                // Text left unread also fails, such as " PM" after "HH:mm" on "02:30 PM".
                ParsePosition position = new ParsePosition(0);
                // This two-argument parse does not throw. It reports failure by returning null and
                // leaving the index at 0, so the check below turns both failure and leftover text
                // into a ParseException for a non-empty value.
                Date date = sdf.parse(time, position);
                if (position.getIndex() < time.length()) {
                    throw new ParseException(time, position.getIndex());
                }

                if (date != null) {
                    // Uses the device locale for the output, and the "a" input formats also read
                    // AM/PM markers in that locale. For example, "09:05" parses under "HH:mm" and
                    // is shown as "09:05 AM".
                    SimpleDateFormat output = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    return output.format(date);
                }
            } catch (ParseException ignored) {
            }
        }

        // For example, "noon" matches none of the formats and is displayed exactly as received.
        return time;
    }
}
