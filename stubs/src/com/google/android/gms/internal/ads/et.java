// Stand-in for a Google Mobile Ads ad configuration (outside code).
package com.google.android.gms.internal.ads;

public class et {
    // Whether the ad may be restricted to allowlisted packages.
    public boolean N;
}
