// Stand-in for the shaded future in Play Billing (outside code): only its atomically updated value field.
package com.google.android.gms.internal.play_billing;

public class y1_2 {
    public volatile Object value;
}
