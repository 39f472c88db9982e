/*
 * Shows the signed-in person's name and position from SessionManager, with one button per screen
 * it opens. onCreate only finds the views and sets the listeners. onResume fills the two labels,
 * so their text comes from the stored session each time the screen comes back to the front, not
 * from an intent.
 */
package com.weldetra.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldetra.app.R;
import com.weldetra.app.session.SessionManager;

/**
 * Where a signed-in person lands; opens the profile, duty status and notifications screens.
 */
public class DashboardActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private TextView tvFullname;
    private TextView tvPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Must exist before onResume, which always follows onCreate and reads the name and
        // position through it.
        sessionManager = new SessionManager(this);

        tvFullname = findViewById(R.id.tvFullname);
        tvPosition = findViewById(R.id.tvPosition);

        findViewById(R.id.btnProfile).setOnClickListener(
                v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.btnDutyStatus).setOnClickListener(
                v -> startActivity(new Intent(this, DutyStatusActivity.class)));
        findViewById(R.id.btnNotifications).setOnClickListener(
                v -> startActivity(new Intent(this, NotificationsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every return, so a profile update shows here at once.
        tvFullname.setText(sessionManager.getFullname());
        tvPosition.setText(sessionManager.getPosition());
    }
}
