/*
 * Shows the signed-in user's notifications, fetched by form POST from the backend with Volley, and
 * keeps them current by re-fetching every five seconds while the screen is resumed. Each
 * successful reply replaces the contents of notificationList, which backs the adapter. Its ids are
 * then compared with knownNotificationIds from the previous reply, so that ids seen for the first
 * time trigger a beep and a popup. Tapping an item marks it read on the server and opens it in a
 * dialog. The adapter's second callback starts an action mode for selecting items and deleting
 * them in one request. All server callbacks and handler posts run on the main thread, so the
 * shared fields are only touched from that thread.
 */
package com.weldetra.app.activities;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldetra.app.R;
import com.weldetra.app.adapters.NotificationAdapter;
import com.weldetra.app.models.Notification;
import com.weldetra.app.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    private static final String TAG = "DPOS_NOTIFICATIONS";
    private static final String BACKEND_URL =
            "https://api-server.example/backend/api/";
    /**
     * Serves both as the delay before the first poll after onResume and as the gap between later
     * polls.
     */
    private static final long NOTIFICATION_REFRESH_MS = 5000;
    /**
     * Fallback status for entries that have no "status" field, and the value stored locally once
     * the server confirms a mark-read.
     */
    private static final String STATUS_READ = "Read";

    private RecyclerView recyclerNotifications;
    private LinearLayout layoutEmptyNotifications;
    private ProgressBar progressNotifications;
    private TextView tvUnreadCount;
    private ImageButton btnBack;

    private NotificationAdapter notificationAdapter;
    /**
     * Final and refilled in place, never reassigned, so the list object handed to the adapter in
     * setupRecyclerView stays the same one the adapter was built with.
     */
    private final List<Notification> notificationList = new ArrayList<>();
    /**
     * Ids from the last successful reply. On a later reply, any id missing from this set counts as
     * new and triggers a beep and a popup.
     */
    private final Set<Integer> knownNotificationIds = new HashSet<>();
    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    /**
     * Main-looper handler that drives both the polling chain and the delayed steps of the beep.
     */
    private final Handler notificationHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays true until one reply has been parsed successfully. While true, failures show a toast
     * and the empty state, and new-arrival popups are suppressed so the initial list does not
     * announce itself.
     */
    private boolean firstLoad = true;
    /**
     * Id taken from the launching intent, where 0 means none. It is opened once it shows up in a
     * loaded list and is then reset to 0. Until then it is checked again on every reload.
     */
    private int pendingNotificationId = 0;
    /**
     * Non-null only while the selection action mode is on screen. onDestroyActionMode sets it back
     * to null.
     */
    private ActionMode selectionActionMode;

    // Polls the server for notifications while the activity is resumed
    private final Runnable notificationChecker = new Runnable() {
        @Override
        public void run() {
            // Passes false so background refreshes never swap the list out for the spinner.
            loadNotifications(false);
            // Reschedules itself after each run, so the chain continues until removeCallbacks
            // clears it in onPause or onDestroy.
            notificationHandler.postDelayed(this, NOTIFICATION_REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        initializeViews();

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        setupRecyclerView();
        setupBackButton();
        pendingNotificationId = getIntent().getIntExtra("notification_id", 0);
        loadNotifications(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking a second polling chain. The first
        // poll comes five seconds after resume, because onCreate has already made the initial
        // load.
        notificationHandler.removeCallbacks(notificationChecker);
        notificationHandler.postDelayed(
                notificationChecker,
                NOTIFICATION_REFRESH_MS
        );
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in the foreground.
        notificationHandler.removeCallbacks(notificationChecker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the polling runnable. Queued beep steps still run and release the tone generator.
        notificationHandler.removeCallbacks(notificationChecker);
        // Answers still on their way are dropped, so none opens a popup on the closed screen.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroy();
    }

    private void initializeViews() {
        recyclerNotifications = findViewById(R.id.recyclerNotifications);
        layoutEmptyNotifications = findViewById(R.id.layoutEmptyNotifications);
        progressNotifications = findViewById(R.id.progressNotifications);
        tvUnreadCount = findViewById(R.id.tvUnreadCount);
        btnBack = findViewById(R.id.btnBack);
    }

    private void setupRecyclerView() {
        // Taps go to openNotification. The second callback hands the touched item to
        // startNotificationSelection.
        notificationAdapter = new NotificationAdapter(
                notificationList,
                this::openNotification,
                this::startNotificationSelection
        );

        recyclerNotifications.setLayoutManager(new LinearLayoutManager(this));
        recyclerNotifications.setAdapter(notificationAdapter);
    }

    private void setupBackButton() {
        // While selecting, the first press only ends the action mode. A press outside selection
        // mode closes the screen.
        btnBack.setOnClickListener(view -> {
            if (selectionActionMode != null) {
                selectionActionMode.finish();
                return;
            }

            finish();
        });
    }

    private void startNotificationSelection(Notification notification) {
        // Once a selection mode is active, later calls are ignored here.
        if (selectionActionMode != null) return;

        // startSupportActionMode can return null when no mode is started. In that case the adapter
        // is left out of selection mode.
        selectionActionMode = startSupportActionMode(selectionActionModeCallback);
        if (selectionActionMode != null) {
            notificationAdapter.setSelectionMode(true);
            notificationAdapter.selectNotification(notification.getId());
            updateSelectionTitle();
        }
    }

    private void updateSelectionTitle() {
        if (selectionActionMode == null) return;

        // The title reads, for example, "3 selected". The delete item is hidden when the count is
        // 0, so an empty selection cannot be deleted from the menu.
        int selectedCount = notificationAdapter.getSelectedCount();
        selectionActionMode.setTitle(selectedCount + " selected");

        Menu menu = selectionActionMode.getMenu();
        MenuItem deleteItem = menu.findItem(R.id.action_delete_selected);
        if (deleteItem != null) {
            deleteItem.setVisible(selectedCount > 0);
        }
    }

    private void loadNotifications(boolean showLoading) {
        // Every request sends this id as personnel_id. Without it nothing is fetched.
        String personnelId = sessionManager.getUserId();

        if (personnelId == null || personnelId.isEmpty()) {
            // The toast and empty state are shown only while firstLoad is still true. Later
            // failures leave whatever is on screen.
            if (firstLoad) {
                Toast.makeText(
                        this,
                        "Unable to identify your account.",
                        Toast.LENGTH_SHORT
                ).show();
                showEmptyState();
            }
            return;
        }

        // Only the initial load shows the spinner. Each callback below hides it only when it was
        // shown.
        if (showLoading) showLoading();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                BACKEND_URL + "get_notifications.php",
                response -> {
                    if (showLoading) hideLoading();
                    processNotifications(response);
                },
                error -> {
                    if (showLoading) hideLoading();

                    // Once a load has succeeded, network failures are only logged and the current
                    // list stays visible.
                    Log.e(TAG, "Notification request failed", error);

                    if (firstLoad) {
                        Toast.makeText(
                                this,
                                "Unable to connect to the server.",
                                Toast.LENGTH_SHORT
                        ).show();
                        showEmptyState();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("personnel_id", personnelId);
                return params;
            }
        };

        requestQueue.add(request);
    }

    private void processNotifications(String response) {
        try {
            // Malformed JSON, or an array element that is not an object, throws and lands in the
            // catch below.
            JSONObject responseObject = new JSONObject(response);
            boolean success = responseObject.optBoolean("success", false);

            // When the server reports failure, the list on screen is kept unless this is the first
            // load.
            if (!success) {
                if (firstLoad) {
                    showEmptyState();
                }
                return;
            }

            JSONArray notificationsArray =
                    responseObject.optJSONArray("notifications");

            // Entries are collected into a separate list first. If parsing throws partway through,
            // notificationList has not been touched.
            List<Notification> serverList = new ArrayList<>();
            int serverUnreadCount = 0;

            if (notificationsArray != null) {
                for (int i = 0; i < notificationsArray.length(); i++) {
                    JSONObject object =
                            notificationsArray.getJSONObject(i);

                    // A missing id becomes 0 through optInt, and a missing status becomes
                    // STATUS_READ.
                    Notification notification = new Notification(
                            object.optInt("id"),
                            object.optInt("personnel_id"),
                            object.optString("title", ""),
                            object.optString("message", ""),
                            object.optString("status", STATUS_READ),
                            object.optString("created_at", "")
                    );

                    serverList.add(notification);

                    if (notification.isUnread()) {
                        serverUnreadCount++;
                    }

                    // Example: if the previous reply had ids {4, 5} and this one has {4, 5, 6},
                    // only id 6 beeps and opens a popup. Two new ids give two beeps and two
                    // popups.
                    if (!firstLoad && !knownNotificationIds.contains(notification.getId())) {
                        playNewNotificationBeep();
                        showNewNotificationPopup(notification);
                    }
                }
            }

            // Replaces the contents rather than the list object, which keeps the adapter's
            // reference valid.
            notificationList.clear();
            notificationList.addAll(serverList);

            // Rebuilt from this reply alone, so ids that the server no longer returns drop out of
            // the comparison.
            knownNotificationIds.clear();
            for (Notification notification : notificationList) {
                knownNotificationIds.add(notification.getId());
            }

            notificationAdapter.notifyDataSetChanged();
            // The badge count comes from the server's list as parsed, not from a count of local
            // changes.
            updateUnreadCount(serverUnreadCount);

            if (notificationList.isEmpty()) {
                showEmptyState();
            } else {
                showNotificationList();
            }

            // Keeps the "N selected" title and the delete item in step with the adapter after the
            // list is rebuilt.
            if (selectionActionMode != null) {
                updateSelectionTitle();
            }

            // The pending id is cleared before opening, so the next poll does not open it again.
            // Example: an intent extra of 42 opens item 42 on the first reply that contains it.
            if (pendingNotificationId > 0) {
                for (Notification notification : notificationList) {
                    if (notification.getId() == pendingNotificationId) {
                        pendingNotificationId = 0;
                        openNotification(notification);
                        break;
                    }
                }
            }

            // Set only after a complete successful parse. A failed first load keeps the first-load
            // behaviour for later attempts.
            firstLoad = false;

        } catch (Exception exception) {
            Log.e(TAG, "Invalid notification response", exception);

            if (firstLoad) {
                showEmptyState();
            }
        }
    }

    private void openNotification(Notification notification) {
        // Taps do nothing here while items are being selected.
        if (notificationAdapter.isSelectionMode()) {
            return;
        }

        // The read request is asynchronous. The dialog opens straight away, whatever the server
        // later answers.
        markNotificationAsRead(notification);
        showNotificationDialog(notification);
    }

    private void deleteSelectedNotifications() {
        Set<Integer> selectedIds = notificationAdapter.getSelectedIds();

        // Guards the delete path when it is reached with no ids selected.
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "Select at least one notification.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The message is pluralised by count. With one id it reads "Delete 1 selected notification
        // from this device?", and with three it ends in "notifications".
        new AlertDialog.Builder(this)
                .setTitle("Delete Notifications")
                .setMessage(
                        "Delete "
                                + selectedIds.size()
                                + " selected notification"
                                + (selectedIds.size() > 1 ? "s" : "")
                                + " from this device?"
                )
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("DELETE", (dialog, which) -> {
                    sendDeleteNotifications(selectedIds);
                })
                .show();
    }

    private void sendDeleteNotifications(Set<Integer> selectedIds) {
        String personnelId = sessionManager.getUserId();

        if (personnelId == null || personnelId.isEmpty()) {
            Toast.makeText(this, "Unable to identify your account.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Joins the ids with commas in the set's iteration order. For example, {3, 7, 9} is sent
        // as "3,7,9".
        StringBuilder idsBuilder = new StringBuilder();
        for (Integer id : selectedIds) {
            if (idsBuilder.length() > 0) {
                idsBuilder.append(",");
            }
            idsBuilder.append(id);
        }

        final String notificationIds = idsBuilder.toString();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                BACKEND_URL + "delete_notification.php",
                response -> {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        boolean success = responseObject.optBoolean("success", false);

                        // On success, finishing the mode runs onDestroyActionMode, which turns off
                        // adapter selection. A reload without the spinner then shows the server's
                        // remaining list.
                        if (success) {
                            if (selectionActionMode != null) {
                                selectionActionMode.finish();
                            }

                            Toast.makeText(
                                    this,
                                    "Notification"
                                            + (selectedIds.size() > 1 ? "s" : "")
                                            + " deleted.",
                                    Toast.LENGTH_SHORT
                            ).show();

                            loadNotifications(false);
                        } else {
                            // Shows the server's own message when it gives one, and a generic text
                            // otherwise.
                            Toast.makeText(
                                    this,
                                    responseObject.optString("message", "Unable to delete notifications."),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } catch (Exception exception) {
                        Log.e(TAG, "Invalid delete response", exception);
                        Toast.makeText(this, "Invalid server response.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Log.e(TAG, "Delete notification request failed", error);
                    Toast.makeText(this, "Unable to connect to the server.", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("personnel_id", personnelId);
                params.put("notification_ids", notificationIds);
                return params;
            }
        };

        requestQueue.add(request);
    }

    private final ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start with the selection menu inflated.
            mode.getMenuInflater().inflate(R.menu.notification_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each time the mode is prepared, the title and the delete item's visibility are
            // refreshed.
            updateSelectionTitle();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.action_select_all) {
                // Select-all works as a toggle. When every item is already selected, it clears the
                // selection instead.
                if (notificationAdapter.areAllSelected()) {
                    notificationAdapter.clearSelection();
                } else {
                    notificationAdapter.selectAll();
                }

                updateSelectionTitle();
                return true;
            }

            if (id == R.id.action_delete_selected) {
                deleteSelectedNotifications();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends: the back button, a successful delete, or dismissal by
            // the system. Clearing the field lets startNotificationSelection start a new mode.
            notificationAdapter.setSelectionMode(false);
            selectionActionMode = null;
        }
    };

    private void showNotificationDialog(Notification notification) {
        // Uses the same layout as the new-arrival popup but offers only an OK button.
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_notification, null);

        TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextView tvMessage = dialogView.findViewById(R.id.tvDialogMessage);
        TextView tvDate = dialogView.findViewById(R.id.tvDialogDate);

        tvTitle.setText(notification.getTitle());
        tvMessage.setText(notification.getMessage());
        tvDate.setText(notification.getCreatedAt());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("OK", null)
                .create();

        // AlertDialog creates its buttons only when it is shown, so the styling has to wait for
        // the show listener. The transparent window background lets the inflated layout's own
        // background show.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow()
                        .setBackgroundDrawableResource(android.R.color.transparent);
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getColor(R.color.dpost_primary));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setAllCaps(false);
        });

        dialog.show();

        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Applied after show(). The width is 90% of the screen, so a screen 1080 px wide gives
            // a dialog 972 px wide.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
        }
    }

    private void showNewNotificationPopup(Notification notification) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_notification, null);

        TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextView tvMessage = dialogView.findViewById(R.id.tvDialogMessage);
        TextView tvDate = dialogView.findViewById(R.id.tvDialogDate);

        tvTitle.setText(notification.getTitle());
        tvMessage.setText(notification.getMessage());
        tvDate.setText(notification.getCreatedAt());

        // VIEW only marks the item read. LATER dismisses with no request. Neither button opens the
        // full detail dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("VIEW", (dialogInterface, which) -> {
                    markNotificationAsRead(notification);
                })
                .setNegativeButton("LATER", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow()
                        .setBackgroundDrawableResource(android.R.color.transparent);
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getColor(R.color.dpost_primary));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setAllCaps(false);

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(Color.rgb(95, 107, 122));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setAllCaps(false);
        });

        dialog.show();

        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
        }
    }

    // Plays two short beeps, then releases the tone generator
    private void playNewNotificationBeep() {
        // Each call creates its own generator at volume 100 on the notification stream. The first
        // beep plays from 0 to 220 ms, the second from 320 to 580 ms, and release runs at 670 ms,
        // after both beeps.
        ToneGenerator toneGenerator = new ToneGenerator(
                AudioManager.STREAM_NOTIFICATION,
                100
        );

        toneGenerator.startTone(
                ToneGenerator.TONE_PROP_BEEP,
                220
        );

        notificationHandler.postDelayed(() -> {
            toneGenerator.startTone(
                    ToneGenerator.TONE_PROP_BEEP,
                    260
            );

            notificationHandler.postDelayed(
                    toneGenerator::release,
                    350
            );
        }, 320);
    }

    private void markNotificationAsRead(Notification notification) {
        // Items that are already read send no request.
        if (!notification.isUnread()) return;

        String personnelId = sessionManager.getUserId();

        // With no account id, the status is left unchanged and no message is shown.
        if (personnelId == null || personnelId.isEmpty()) {
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                BACKEND_URL + "mark_notification_read.php",
                response -> {
                    try {
                        JSONObject responseObject =
                                new JSONObject(response);

                        // The local status changes only after the server confirms. The badge is
                        // then recounted from the local list instead of being re-fetched.
                        if (responseObject.optBoolean("success", false)) {
                            notification.setStatus(STATUS_READ);
                            notificationAdapter.notifyDataSetChanged();
                            updateUnreadCount(countUnreadNotifications());
                        }

                    } catch (Exception exception) {
                        Log.e(TAG, "Invalid mark-read response", exception);
                    }
                },
                error -> {
                    // Network failures leave the item unread and show a toast.
                    Log.e(TAG, "Unable to mark notification as read", error);
                    Toast.makeText(
                            this,
                            "Unable to update notification status.",
                            Toast.LENGTH_SHORT
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(
                        "notification_id",
                        String.valueOf(notification.getId())
                );
                params.put("personnel_id", personnelId);
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Used after a single item changes locally, where no server count is available.
     */
    private int countUnreadNotifications() {
        int unreadCount = 0;

        for (Notification notification : notificationList) {
            if (notification.isUnread()) {
                unreadCount++;
            }
        }

        return unreadCount;
    }

    private void updateUnreadCount(int unreadCount) {
        // A count of zero or less hides the badge and clears its text.
        if (unreadCount <= 0) {
            tvUnreadCount.setVisibility(View.GONE);
            tvUnreadCount.setText("");
            return;
        }

        tvUnreadCount.setVisibility(View.VISIBLE);
        // Values above 99 are capped in the text. For example, 150 shows "99+" and 7 shows "7".
        tvUnreadCount.setText(
                unreadCount > 99
                        ? "99+"
                        : String.valueOf(unreadCount)
        );
    }

    private void showLoading() {
        // Hides both the list and the empty view so only the spinner shows during the initial
        // load.
        progressNotifications.setVisibility(View.VISIBLE);
        recyclerNotifications.setVisibility(View.GONE);
        layoutEmptyNotifications.setVisibility(View.GONE);
    }

    private void hideLoading() {
        // Only hides the spinner. processNotifications or the error path then chooses between the
        // list and the empty view.
        progressNotifications.setVisibility(View.GONE);
    }

    private void showNotificationList() {
        recyclerNotifications.setVisibility(View.VISIBLE);
        layoutEmptyNotifications.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        recyclerNotifications.setVisibility(View.GONE);
        layoutEmptyNotifications.setVisibility(View.VISIBLE);
        // Resets the badge so it never shows a count next to an empty screen.
        updateUnreadCount(0);
    }
}
