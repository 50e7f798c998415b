package com.fenrelio.keywordsdetection.keywordslibrary;

/** Validation summary of one licence key, as returned by setLicenseKeyPerModelInfo. */
public class LicenseInfo {
    public boolean valid;
    public boolean perpetual;
    public long expMillis;
    public boolean fileBound;
    /** Why the key was refused, e.g. "format" or "unknown_model". */
    public String reason;
}
