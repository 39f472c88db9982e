/*
 * Shows a splash layout, registers the presence-verification notification channel, then after two
 * seconds routes the user. A stored session with a non-blank user id leads to the dashboard, or to
 * the notifications screen when the launch intent carries a numeric notification id. Otherwise the
 * session is cleared and the login screen opens. The splash closes itself after starting the next
 * screen.
 */
package com.weldetra.app.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.weldetra.app.R;
import com.weldetra.app.session.SessionManager;

public class SplashActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    /**
     * Bound to the main looper so the delayed routing runs on the UI thread and onDestroy can
     * cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        createPresenceNotificationChannel();

        sessionManager = new SessionManager(this);

        handler.postDelayed(() -> {
            Intent nextIntent;

            // A logged-in flag alone is not enough; the stored user id must also be non-blank.
            boolean hasValidSession = sessionManager.isLoggedIn()
                    && !sessionManager.getUserId().trim().isEmpty();

            if (hasValidSession) {
                nextIntent = new Intent(SplashActivity.this, DashboardActivity.class);

                boolean openPresenceVerification =
                        getIntent().getBooleanExtra(
                                "open_presence_verification",
                                false
                        );

                String notificationType =
                        getIntent().getStringExtra("type");

                // Either the boolean extra or a type extra of presence_verification asks the
                // dashboard to open presence verification.
                if ("presence_verification".equals(notificationType)) {
                    openPresenceVerification = true;
                }

                if (openPresenceVerification) {
                    nextIntent.putExtra(
                            "open_presence_verification",
                            true
                    );
                }

                // A notification id from the launching intent opens the notifications screen instead
                String notificationId =
                        getIntent().getStringExtra("notification_id");

                // A parsable id replaces the dashboard intent entirely, so any presence flag set
                // above is dropped; "42" opens the notifications screen with int 42, while an
                // unparsable id is logged and the dashboard intent is kept.
                if (notificationId != null && !notificationId.trim().isEmpty()) {
                    try {
                        int openNotificationId =
                                Integer.parseInt(notificationId);

                        nextIntent = new Intent(
                                SplashActivity.this,
                                NotificationsActivity.class
                        );

                        nextIntent.putExtra(
                                "notification_id",
                                openNotificationId
                        );

                    } catch (NumberFormatException e) {
                        Log.e(
                                "DPOS_FCM",
                                "Invalid notification ID",
                                e
                        );
                    }
                }

            } else {
                // Clearing the session first means a half-filled session is not left behind when
                // login is shown.
                sessionManager.logout();
                nextIntent = new Intent(SplashActivity.this, LoginActivity.class);
            }

            startActivity(nextIntent);
            finish();

        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the delay opens no next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void createPresenceNotificationChannel() {
        NotificationManager manager =
                getSystemService(NotificationManager.class);

        if (manager == null) {
            return;
        }

        // Android keeps the settings of an existing channel id, so repeating this on every launch
        // only updates the name and description.
        NotificationChannel channel = new NotificationChannel(
                "dpos_presence_alert_persistent",
                "DPOS Presence Verification",
                NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription("DPOS presence verification alerts");
        channel.enableVibration(true);

        // Alternating off and on times in milliseconds: start at once, then three 800 ms pulses
        // with 400 ms pauses between them.
        channel.setVibrationPattern(new long[]{
                0,
                800,
                400,
                800,
                400,
                800
        });

        // The channel alerts by vibration only, with no sound.
        channel.setSound(null, null);

        manager.createNotificationChannel(channel);
    }
}
