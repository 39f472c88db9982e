/*
 * Drives the notifications screen against the test backend through its list, dialogs, contextual
 * action bar and polling. Helpers read the unread badge, fetch a row after idling the main looper,
 * and read the selection title from the action bar. The first load counts as finished when the
 * progress bar is gone. Person 1 starts with three notifications, two of them unread; person 2 has
 * none.
 */
package com.weldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.recyclerview.widget.RecyclerView;

import com.weldetra.app.activities.NotificationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

public class NotificationsActivityTest extends AppTestBase {

    private static String badge(Activity activity) {
        return text(activity, R.id.tvUnreadCount);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerNotifications);
    }

    private static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, which the idle
        // above lets happen.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        return ((TextView) latestDialog().findViewById(R.id.tvDialogTitle)).getText().toString();
    }

    private static String selectionTitle(Activity activity) {
        return ((ActionBarContextView) activity.findViewById(androidx.appcompat.R.id.action_mode_bar))
                .getTitle().toString();
    }

    private static Activity loadedNotifications(String userId) throws Exception {
        Activity screen = openFromDashboard(userId, R.id.btnNotifications);
        waitFor(() -> screen.findViewById(R.id.progressNotifications).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void listsOwnNotificationsWithUnreadBadge() throws Exception {
        Activity screen = loadedNotifications("1");

        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("2", badge(screen));
        assertEquals(View.VISIBLE, list(screen).getVisibility());
    }

    @Test
    public void personWithNoneSeesEmptyState() throws Exception {
        Activity screen = loadedNotifications("2");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutEmptyNotifications).getVisibility());
        // With no notifications the badge is hidden rather than showing zero.
        assertEquals(View.GONE, screen.findViewById(R.id.tvUnreadCount).getVisibility());
    }

    @Test
    public void tapOpensDetailAndMarksRead() throws Exception {
        Activity screen = loadedNotifications("1");

        row(screen, 0).performClick();

        assertEquals("Presence check", dialogTitle());
        // The dialog opens at once, but the badge only drops to 1 after the read mark goes
        // through, hence the wait.
        waitFor(() -> badge(screen).equals("1"));
    }

    @Test
    public void notificationAddedWhileOpenArrivesAtNextPollAndViewMarksIt() throws Exception {
        Activity screen = loadedNotifications("1");
        backend.addNotification("1", "Relief", "Report to the East Gate.");

        // Moves simulated time on five seconds so the screen's poll fires. The new notification
        // then raises the badge to 3, adds a fourth row, opens its own dialog and plays a tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> badge(screen).equals("3"));

        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Relief", dialogTitle());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        // Confirming the popup marks the new notification read, bringing the badge back to 2.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> badge(screen).equals("2"));
    }

    @Test
    public void selectAllThenDeleteRemovesThemEverywhere() throws Exception {
        Activity screen = loadedNotifications("1");

        // A long press enters selection mode with that row already chosen, hence 1 selected.
        row(screen, 0).performLongClick();
        assertEquals("1 selected", selectionTitle(screen));

        screen.findViewById(R.id.action_select_all).performClick();
        assertEquals("3 selected", selectionTitle(screen));

        screen.findViewById(R.id.action_delete_selected).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> list(screen).getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutEmptyNotifications).getVisibility());
        // A second screen loads again from the server, so its empty state shows the deletion
        // reached the backend and not just this list.
        assertTrue(loadedNotifications("1").findViewById(R.id.layoutEmptyNotifications).isShown());
    }

    @Test
    public void deleteWithNothingSelectedAsksForOne() throws Exception {
        Activity screen = loadedNotifications("1");
        row(screen, 0).performLongClick();
        // The long press selects row 0 and this tap in selection mode deselects it, leaving the
        // mode on with nothing chosen.
        row(screen, 0).performClick();

        screen.findViewById(R.id.action_delete_selected).performClick();

        assertEquals("Select at least one notification.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void pollAnsweredAfterTheScreenClosedShowsNoPopup() throws Exception {
        signInAs("1");
        // Built directly rather than from the dashboard, so the test holds the controller and can
        // destroy the screen itself.
        ActivityController<NotificationsActivity> screen =
                Robolectric.buildActivity(NotificationsActivity.class).setup();
        waitFor(() -> screen.get().findViewById(R.id.progressNotifications).getVisibility() == View.GONE);
        backend.addNotification("1", "Relief", "Report to the East Gate.");

        // The stand-in answers the poll only after the screen has closed.
        synchronized (backend) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            screen.pause().stop().destroy();
        }
        // The sleep lets the late answer arrive off the main thread, and the idle delivers it, so
        // any popup it caused would exist before the assert.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
    }
}
