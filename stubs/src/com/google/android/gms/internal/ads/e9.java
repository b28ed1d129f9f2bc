// Stand-in for the Google Mobile Ads flag definitions (outside code): each field is a flag key.
package com.google.android.gms.internal.ads;

public final class e9 {
    // Every flag is off until set, so the ad signals and gates take their plain paths by default.
    public static final FlagKey<Boolean> g4 = new FlagKey<>(false);
    public static final FlagKey<Boolean> h4 = new FlagKey<>(false);
    public static final FlagKey<Boolean> a9_2 = new FlagKey<>(false);
    public static final FlagKey<Boolean> c9 = new FlagKey<>(false);
    public static final FlagKey<Boolean> W8 = new FlagKey<>(false);
    public static final FlagKey<Boolean> X8 = new FlagKey<>(false);
    public static final FlagKey<Boolean> Y8 = new FlagKey<>(false);
    public static final FlagKey<Boolean> Z8 = new FlagKey<>(false);
    public static final FlagKey<Boolean> b9 = new FlagKey<>(false);
    public static final FlagKey<Boolean> d9 = new FlagKey<>(false);
    public static final FlagKey<Boolean> g9 = new FlagKey<>(false);
    public static final FlagKey<Boolean> Jc = new FlagKey<>(false);
    // The allowlist is a ';'-separated list of package names; empty allows none.
    public static final FlagKey<String> e9 = new FlagKey<>("");
    // Window flags for the overlay's layout params.
    public static final FlagKey<Integer> f9 = new FlagKey<>(0);

    private e9() {
    }
}
