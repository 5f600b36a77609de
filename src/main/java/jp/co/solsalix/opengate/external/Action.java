/*
 * Lists two action constants, SETUP and ACTIVATE.
 */
package jp.co.solsalix.opengate.external;

public enum Action {
    SETUP,
    ACTIVATE,
}
