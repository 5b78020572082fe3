package com.miberen.notification;

public interface NotificationListener {
    /**
     * Hide/cancel all notifications
     */
    public void dismissAll();

    /**
     * Show the notification with the id
     */
    public void showNotification(int id);

    /**
     * Cancel the notification with the id
     */
    public void cancelNotification(int id);

    /**
     * Remove all notifications
     */
    public void clearAll();

    /**
     * Adds a new notification to the list
     */
    void addNotification(int id, String title, String content, int largeIconResId, int smallIconResId, NotificationAction... actions);

    /**
     * Set the default icon
     */
    public void setIconRes(int resId);

}
