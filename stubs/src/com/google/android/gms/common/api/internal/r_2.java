// Stand-in for the GMS internal connection listener interface (outside code).
package com.google.android.gms.common.api.internal;

public interface r_2 {
}
