/*
 * Fetches the Firebase Cloud Messaging token and reports it through an AsyncCallback. Play
 * services availability is checked first; any code other than SUCCESS ends the call with
 * GoogleAPINotAvailableException. Otherwise the token arrives later through the task listener.
 */
package jp.co.solsalix.opengate.notification

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.norsatix.exgate.lib.api.async.AsyncCallback

class NotificationToken(private val context: Context) {
    fun get(callback: AsyncCallback<String>){
        // Only exceptions thrown synchronously here are caught; failures of the token task reach
        // onException through the listener instead.
        try {
            val googleAPI = GoogleApiAvailability.getInstance()
            val connectionResult = googleAPI.isGooglePlayServicesAvailable(context)

            if(connectionResult != ConnectionResult.SUCCESS) {
                callback.onException(GoogleAPINotAvailableException(connectionResult))
                return
            }
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    callback.onResult(task.result)
                } else {
                    callback.onException(task.exception)
                }
            }
        } catch (e:Exception) {
            callback.onException(e)
        }
    }
}
