/*
 * Holds compile-time settings read by MainActivity: the start URL, the splash-redirect skip flag,
 * and the notification-permission switch.
 */
package com.solroria.restaurantapp;

public class Config {

    public static final String INITIAL_URL = "https://sample-restaurant.example/restauracje";
    public static final Boolean SKIP_SPLASH_TIMEOUT = false;

    public static final Boolean IMPLEMENTS_FIREBASE_CLOUD_MESSAGING = SKIP_SPLASH_TIMEOUT;

}
