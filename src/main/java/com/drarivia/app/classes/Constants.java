/*
 * Collects shared constants in one non-instantiable class: string keys whose values equal their
 * own names, timing and count limits, enums, and server addresses. The addresses come from system
 * properties, which are read once when the class loads.
 */
package com.drarivia.app.classes;

final public class Constants {
    public static final String
            SEARCH_LAYOUT = "SEARCH_LAYOUT",
            LONG_PRESSED_INDEX = "LONG_PRESSED_INDEX",
            SELLER = "SELLER",
            PREFERENCE_KEY = "PREFERENCE_KEY",
            SEARCH_OPTIONS = "SEARCH_OPTIONS",
            SEARCH_ADVANCED_OPTIONS = "SEARCH_ADVANCED_OPTIONS",
            CATEGORY_NAME = "CATEGORY_NAME",
            CATEGORY_ID = "CATEGORY_ID",
            SELECTED_INDEX = "SELECTED_INDEX",
            ITEM = "ITEM",
            TITLE = "TITLE",
            ITEM_ID = "ITEM_ID",
            BLOCKED_COUNTRIES = "BLOCKED_COUNTRIES",
            BLOCKED_SELLERS = "BLOCKED_SELLERS",
            BOTTOM_PADDING = "BOTTOM_PADDING",
            SORT_INDEX = "SORT_INDEX",
            SORT_DIRECTION = "SORT_DIRECTION",
            WATCH_LIST = "WATCH_LIST",
            URLS = "URLS",
            IMAGES = "IMAGES",
            EMAIL = "EMAIL",
            FROM_NOTIFICATIONS = "FROM_NOTIFICATIONS",
            NOTIFICATION_ID = "NOTIFICATION_ID",
            CAN_ZOOM = "CAN_ZOOM",
            NOTIFY_EMAIL = "NOTIFY_EMAIL",
            NOTIFY_IS_ON = "NOTIFY_IS_ON",
            NOTIFY_INTERVAL = "NOTIFY_INTERVAL",
            WATCH_LIST_ITEM = "WATCH_LIST_ITEM",
            IS_FIRST_LOAD = "IS_FIRST_LOAD",
            FROM_SAVED_SEARCHES = "FROM_SAVED_SEARCHES",
            IN_WATCH_LIST = "IN_WATCH_LIST",
            SEARCH_HISTORY = "SEARCH_HISTORY",
            UPDATE_NOTIFICATIONS = "UPDATE_NOTIFICATIONS",
            IMPLEMENTED = "IMPLEMENTED";

    /**
     * Its unit is not fixed by this class.
     */
    public static final long REMOVE_ITEM_DURATION = 500;

    /**
     * ISO-8601 duration text for zero seconds, the form that EbayItem.timeLeft notes beside it.
     */
    public static final String PT0S = "PT0S";
    public static final int MAX_ITEMS_FOR_GET_STATUS = 20;

    /**
     * Unlike the keys above, this key is prefixed with the package name.
     */
    public static class Extra {
        public static final String IMAGE_POSITION = "com.drarivia.app.IMAGE_POSITION";
    }

    /**
     * Not final, so any code can change this limit at runtime for all users of the class.
     */
    public static int DAYS_LIMIT_IN_DB = 90;
    public static final String FAILURE = "Failure";

    public enum NotifyAction {INSERTED, REMOVED, CHANGED}

    public enum LogonAction {SIGN_IN, REGISTER, RESET_PASS}

    public static final String SIGN_IN = "Sign In";
    public static final String REGISTER = "Register";
    public static final String RESET_PASS = "Reset Password";

    /**
     * Evaluated in int arithmetic as 1000*60*60*24 = 86,400,000 milliseconds, which fits well
     * within int range before it is widened to long.
     */
    final static public long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    final static public String DRARIVIA_SERVER = "app-server.example";

    /**
     * Server addresses, each overridable by a system property (read once, when this class loads),
     * so a local replacement of the servers can stand in for them.
     */
    public static final String SEARCH_URL = System.getProperty("drarivia.search", "wss://shopsearch.example/websocket");
    public static final String BACKEND_URL = System.getProperty("drarivia.backend", "https://backend.example");
    public static final String PROFILES_URL = System.getProperty("drarivia.profiles", "https://profiles.example");
    public static final String SEARCHHUB_URL = System.getProperty("drarivia.searchhub", "https://searchhub.example");
    public static final String SUGGEST_URL = System.getProperty("drarivia.suggest", "http://google.com");

    /**
     * The private constructor stops any instance from being created.
     */
    private Constants() {
    }
}
