// Stand-in for the GoogleApiClient connection-failed listener interface (outside code).
package com.google.android.gms.common.api;

public interface k_2 {
}
