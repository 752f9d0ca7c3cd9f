/*
 * Gives each stored value a fixed name string in fileName; every entry's name here is distinct,
 * and code that needs the name reads fileName rather than the constant's own name.
 */
package com.valsalia.android.store

/**
 * Every stored value the app keeps, and the file name it is stored under.
 */
enum class Slot(val fileName: String) {
    DEVICE_TOKEN("device_token"),
    WG_PRIVATE_KEY("wg_private_key"),
    CACHED_SERVERS("cached_servers"),
    PROXY_CREDENTIAL("proxy_credential"),
    SELECTED_SERVER("selected_server"),
    /**
     * The constant's name and its fileName differ here, so renaming a constant leaves its stored
     * name unchanged, while editing a fileName string changes the name that entry uses.
     */
    LAST_WORKING("last_working_server"),
    SHARE_LINK("share_link"),
    LAN_BYPASS("lan_bypass"),
    AUTO_CONNECT("auto_connect"),
    RESOURCE_CHECKS("resource_checks"),
    SETTINGS_MODE("settings_mode"),
    SETTINGS_ORDER("settings_order"),
    SETTINGS_COUNTRIES("settings_countries"),
    SETTINGS_CHANGED_HERE("settings_changed_here"),
    SETTINGS_SENT_CHANGE("settings_sent_change"),
    SETTINGS_SENT_AT("settings_sent_at"),
    SETTINGS_SYNCED("settings_synced"),
    TRANSPORT_CHOICE("transport_choice"),
    RUSSIAN_ROUTING("russian_routing"),
    RUSSIAN_ROUTING_SHOWN("russian_routing_shown"),
    SPLIT_ROUTES_LAST_FETCHED("split_routes_last_fetched"),
    SETTINGS_MODE_CHANGED_HERE("settings_mode_changed_here"),
    SETTINGS_COUNTRIES_CHANGED_HERE("settings_countries_changed_here"),
    SETTINGS_MANUAL_STOPS("settings_manual_stops"),
    LAST_REQUEST("last_request"),
    MANUAL_BY_COUNTRY("manual_by_country"),
    MANUAL_COUNTRY("manual_country"),
    AUTO_CONNECT_HELD("auto_connect_held"),
    LAST_LOGIN_EMAIL("last_login_email");
}
