/*
 * Carries the Play services availability code in its message for callers.
 */
package jp.co.solsalix.opengate.notification

class GoogleAPINotAvailableException(connectionResult:Int) :
    Exception("Google Play Services is not available. ConnectionResult is: $connectionResult")
