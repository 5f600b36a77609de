/*
 * Decides whether a URL would open in a dedicated app rather than only in a browser, and opens it.
 * available() asks the package manager which activities match the same browsable VIEW intent that
 * show() launches, and keeps only those whose filter names a concrete host or path.
 */
package jp.co.solsalix.opengate.intent

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri

import com.norsatix.log.Log

import jp.co.solsalix.opengate.OpenGateApplication

class AppLinksIntent(url: String): Intent(Intent.ACTION_VIEW,Uri.parse(url)){

    /**
     * BROWSABLE limits matches to activities that accept links opened from a browser context.
     */
    init {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }

    companion object {
        fun available(url:String): Boolean {

            val homeScreenIntent = AppLinksIntent(url)
            // A null filter, or one whose host and path are both missing or "*", counts as a
            // browser and is dropped. For example, a filter with host a.test and no paths is kept,
            // because only its path is generic.
            val resolves = OpenGateApplication
                .getContext()
                .packageManager.queryIntentActivities(
                    homeScreenIntent,
                    PackageManager.GET_RESOLVED_FILTER or PackageManager.MATCH_DEFAULT_ONLY,
                ).filter { !(it.filter?.let{x->isBrowserFilter(x)} ?: true)}

            Log.d("EXGATE_LIB","Result of PackageManager#queryIntentActivities(): $resolves")
            return resolves.size > 0
        }

        private fun isBrowserFilter(filter: IntentFilter): Boolean {
            return (
                    filter.hasGenericAuthority()
                            &&
                            filter.hasGenericPath()
                    )
        }

        private fun IntentFilter.hasGenericAuthority(): Boolean {
            return (
                    this.countDataAuthorities() == 0
                            ||
                            authoritiesIterator().asSequence().any { authority -> authority.host == "*" }
                    )
        }

        private fun IntentFilter.hasGenericPath(): Boolean {
            return (
                    this.countDataPaths() == 0
                            ||
                            pathsIterator().asSequence().any { path -> path.path == "*" }
                    )
        }
        fun show(context:Context,url:String) {
            context.startActivity(AppLinksIntent(url))
        }
    }
}
