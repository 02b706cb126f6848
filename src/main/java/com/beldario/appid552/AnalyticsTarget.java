/*
 * Keys naming each analytics tracker that MyApplication.getTracker creates and caches once.
 */
package com.beldario.appid552;

public enum AnalyticsTarget {
    APP_TRACKER,
    INVITATION_TRACKER,
    ANALYTICS_FOR_REMINDERS,
    ANALYTICS_FOR_REMINDERS_CITY_GUIDES,
    ANALYTICS_FOR_SEPARATE_GUIDE,
    ANALYTICS_FOR_GUIDE,
    ANALYTICS_FOR_EASYMAP
}
