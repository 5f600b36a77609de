/*
 * Serializable record of one menu entry's settings: the site to load, login and logout URLs with
 * credentials, the proxy choice, upload, capture and clipboard permissions, redirect HTML, a post
 * data format and a map of hooks.
 */
package com.norsatix.exgate.lib.api.dto;

import com.norsatix.exgate.lib.api.keys.CopyTextType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MenuDto implements Serializable {

    public int idContents;
    public String contentsKey;

    public int applicationType;
    public String title;
    public String siteUrl;
    public boolean shouldLogoutBeforeLoad;
    public String logoutUrl;
    public String loginUrl;
    public Integer proxyType;
    public boolean useProxy;
    public String loginName;
    public String loginPassword;
    public boolean canFileUpload;
    public boolean canScreenCapture;
    public CopyTextType copyToClipboardType;

    public String redirectHtml;
    public String postDataFormat;

    public String comment;

    /**
     * Starts as an empty map rather than null.
     */
    public Map<String, String> contentsHooks = new HashMap<>();
}
