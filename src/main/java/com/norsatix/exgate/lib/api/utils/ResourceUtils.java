/*
 * Reads a whole asset from the application's AssetManager into a String, one line at a time.
 */
package com.norsatix.exgate.lib.api.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utilities class to handle resource of application.
 */
public class ResourceUtils {

    /**
     * Returns content of assets as string.
     * @param context
     * @param assetName
     * @return content of assets
     */
    public static String getAssetAsString(Context context, String assetName) {
        AssetManager assetManager = context.getResources().getAssets();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            InputStream is = assetManager.open(assetName);
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips each line terminator and a newline is added back, so CRLF becomes LF
            // and non-empty content always ends with a newline.
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A missing asset or a read error, and likewise a failed close, surfaces as an
            // unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }
        return sb.toString();
    }
}
