/*
 * Binds notification rows for a RecyclerView over a list it holds by reference, so changes the
 * owner makes to that list show after a notify call. A separate set of selected ids drives each
 * row's background and the select-all checks. Taps and long taps go to the two listener
 * interfaces. In selection mode a tap first toggles that row's id and then still reaches the click
 * listener.
 */
package com.weldetra.app.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldetra.app.R;
import com.weldetra.app.models.Notification;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the notifications screen over the activity's own list. In selection mode a tap toggles
 * the row instead of opening it.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface OnNotificationClickListener {
        void onNotificationClick(Notification notification);
    }

    public interface OnNotificationLongClickListener {
        void onNotificationLongClick(Notification notification);
    }

    private final List<Notification> notifications;
    private final OnNotificationClickListener clickListener;
    private final OnNotificationLongClickListener longClickListener;
    /**
     * Keyed by notification id, not position, so the selection follows a row when the list shifts.
     */
    private final Set<Integer> selectedIds = new HashSet<>();
    private boolean selectionMode = false;

    public NotificationAdapter(
            List<Notification> notifications,
            OnNotificationClickListener clickListener,
            OnNotificationLongClickListener longClickListener
    ) {
        this.notifications = notifications;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode drops the selection.
     */
    public void setSelectionMode(boolean on) {
        selectionMode = on;
        if (!on) {
            selectedIds.clear();
        }
        // Redraws every row, because each row's background depends on the selection.
        notifyDataSetChanged();
    }

    public void selectNotification(int id) {
        // Being a set, selecting an id that is already selected changes nothing but triggers the
        // redraw.
        selectedIds.add(id);
        notifyDataSetChanged();
    }

    /**
     * A copy, so that ending the selection leaves the caller's set whole.
     */
    public Set<Integer> getSelectedIds() {
        return new HashSet<>(selectedIds);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Every id in the list must be in the set. For example, ids 1, 2, 3 with {1, 3} selected
     * return false at id 2. An empty list returns false even though the loop finds no unselected
     * row.
     */
    public boolean areAllSelected() {
        for (Notification notification : notifications) {
            if (!selectedIds.contains(notification.getId())) {
                return false;
            }
        }
        return !notifications.isEmpty();
    }

    public void selectAll() {
        for (Notification notification : notifications) {
            selectedIds.add(notification.getId());
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification notification = notifications.get(position);

        holder.tvTitle.setText(notification.getTitle());
        holder.tvMessage.setText(notification.getMessage());
        holder.tvDate.setText(notification.getCreatedAt());

        // The typeface is set in both cases because a recycled holder would otherwise keep the
        // previous row's bold title.
        holder.tvTitle.setTypeface(null, notification.isUnread() ? Typeface.BOLD : Typeface.NORMAL);

        // Selection takes precedence over unread: a selected unread row shows the selected colour.
        // Transparent is the default, so a recycled holder loses an old colour.
        int background = android.R.color.transparent;
        if (selectedIds.contains(notification.getId())) {
            background = R.color.row_selected;
        } else if (notification.isUnread()) {
            background = R.color.row_unread;
        }
        holder.itemView.setBackgroundResource(background);

        // Listeners are set on every bind and capture this row's notification, so a recycled view
        // never calls back with an earlier row.
        holder.itemView.setOnClickListener(view -> {
            if (selectionMode) {
                // remove returns false when the id was not selected, so this one test toggles:
                // selected ids are dropped and others added.
                if (!selectedIds.remove(notification.getId())) {
                    selectedIds.add(notification.getId());
                }
                // Redraws only this row; getAdapterPosition gives its current place even if rows
                // moved after it was bound.
                notifyItemChanged(holder.getAdapterPosition());
            }
            // Reached in selection mode too, after the toggle, so skipping the opening of the
            // notification is left to the listener.
            clickListener.onNotificationClick(notification);
        });

        holder.itemView.setOnLongClickListener(view -> {
            longClickListener.onNotificationLongClick(notification);
            // Returning true consumes the long press, so the same press does not also fire the tap
            // listener.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Finds the three text views once per inflated row, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvTitle;
        final TextView tvMessage;
        final TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
