/*
 * Holds a notification action's title and action string, plus their key names.
 */
package com.miberen.notification;

public class NotificationAction {
    public String title;
    public String action;
    String titleKey = "title";
    String actionKey = "action";

}
