/*
 * Builds a view intent aimed at one specific external viewer activity, with a restriction extra
 * and read permission on the given URI. available() asks the package manager whether that activity
 * can be resolved, using an instance with no URI.
 */
package jp.co.solsalix.opengate.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import jp.co.solsalix.opengate.OpenGateApplication;

public class DocuWorksIntent extends Intent {

    public DocuWorksIntent(Uri path) {
        super(Intent.ACTION_VIEW, path);
        setClassName("com.fujifilm.fb.docuworks.android.viewer", "com.fujifilm.fb.docuworks.android.viewer.activity.MainActivity");
        putExtra("ADDITIONAL_PROHIBIT", 1);
        addFlags(FLAG_GRANT_READ_URI_PERMISSION);
    }

    private DocuWorksIntent() {
        this(null);
    }

    public static boolean available() {
        Context context = OpenGateApplication.getContext();
        // An empty result list means the viewer activity cannot be resolved, so the method returns
        // false.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(new DocuWorksIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return resInfo.size() > 0;
    }
}
