/*
 * Holds the tag under which this package writes its log messages.
 */
package com.norsatix.http_client;

public class Const {
    public static final String LOG_TAG = "EXGATE_LIB_HTTP_CLIENT";
}
