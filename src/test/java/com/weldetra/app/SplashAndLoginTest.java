package com.weldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.weldetra.app.activities.DashboardActivity;
import com.weldetra.app.activities.LoginActivity;
import com.weldetra.app.activities.NotificationsActivity;
import com.weldetra.app.activities.SplashActivity;
import com.weldetra.app.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SplashAndLoginTest extends AppTestBase {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    private static Activity splash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private static Activity loginScreen() throws Exception {
        return follow(splash(null));
    }

    private static void signIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void withoutSessionSplashClearsItAndShowsLogin() throws Exception {
        session.createSession(" ", "stale", "Stale Name", "Stale", "personnel");

        Activity login = loginScreen();

        assertTrue(login instanceof LoginActivity);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getFullname());
    }

    @Test
    public void goodPasswordLandsOnDashboard() throws Exception {
        Activity login = loginScreen();
        signIn(login, "jdelacruz", "duty2026");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Activity dashboard = follow(login);

        assertTrue(dashboard instanceof DashboardActivity);
        assertTrue(login.isFinishing());
        assertEquals("Juan Dela Cruz", text(dashboard, R.id.tvFullname));
        assertEquals("1", session.getUserId());
        assertEquals("jdelacruz.png", session.getPhotoPath());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        Activity login = loginScreen();
        signIn(login, "jdelacruz", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void emptyFieldIsRefusedAndNothingSent() throws Exception {
        Activity login = loginScreen();
        EditText username = login.findViewById(R.id.etUsername);
        EditText password = login.findViewById(R.id.etPassword);

        signIn(login, "", "duty2026");
        assertNotNull(username.getError());

        signIn(login, "jdelacruz", "");
        assertNotNull(password.getError());

        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withSessionSplashGoesToDashboardAfterTwoSeconds() {
        session.createSession("1", "jdelacruz", "Juan Dela Cruz", "Security Officer I", "personnel");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationIdOpensThatNotificationAndABadOneTheDashboard() throws Exception {
        session.createSession("1", "jdelacruz", "Juan Dela Cruz", "Security Officer I", "personnel");

        Activity notifications = follow(splash(new Intent().putExtra("notification_id", "7")));

        assertTrue(notifications instanceof NotificationsActivity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Presence check",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle)).getText().toString());

        Intent next = shadowOf(splash(new Intent().putExtra("notification_id", "abc"))).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void presenceVerificationTypeReachesDashboard() {
        session.createSession("1", "jdelacruz", "Juan Dela Cruz", "Security Officer I", "personnel");

        Intent next = shadowOf(splash(new Intent().putExtra("type", "presence_verification"))).getNextStartedActivity();

        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_presence_verification", false));
    }

    @Test
    public void splashCreatesPresenceAlertChannel() {
        splash(null);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("dpos_presence_alert_persistent"));
    }
}
