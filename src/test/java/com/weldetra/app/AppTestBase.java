package com.weldetra.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.weldetra.app.activities.DashboardActivity;
import com.weldetra.app.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/** Each test runs against a fresh backend stand-in, reached by the app's own URLs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start(System.getProperty("standin.keystore"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, where Volley hands its answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text that a TextView (or an EditText) of the activity shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Creates the activity that the intent names, as Android would. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Creates the activity that the given one started last. */
    protected static Activity follow(Activity from) throws Exception {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Keeps a session for the stand-in's person 1 (or 2), as a sign-in would. */
    protected static void signInAs(String userId) {
        new SessionManager(RuntimeEnvironment.getApplication())
                .createSession(userId, "user" + userId, "Signed In Name", "Signed In Position", "personnel");
    }

    /** Signs in, then opens a screen with a Dashboard button. */
    protected static Activity openFromDashboard(String userId, int button) throws Exception {
        signInAs(userId);
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(button).performClick();
        return follow(dashboard);
    }
}
