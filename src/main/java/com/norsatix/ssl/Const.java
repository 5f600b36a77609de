/*
 * Holds the fixed log tag string for this package's code.
 */
package com.norsatix.ssl;

public class Const {
    public static final String  LOG_TAG    = "SSL";
 }
