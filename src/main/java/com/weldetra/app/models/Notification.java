/*
 * Holds one notification's fields as read from the server, and only its status can change
 * afterwards. isUnread compares the status to "Unread" ignoring case, so a null or any other
 * status reads as read.
 */
package com.weldetra.app.models;

/**
 * One notification of a person, as get_notifications.php lists it.
 */
public class Notification {

    private static final String STATUS_UNREAD = "Unread";

    private final int id;
    private final String title;
    private final String message;
    private String status;
    private final String createdAt;

    public Notification(int id, int personnelId, String title, String message, String status, String createdAt) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.status = status;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isUnread() {
        return STATUS_UNREAD.equalsIgnoreCase(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
