// Stand-in for the GoogleApiClient connection callbacks interface (outside code).
package com.google.android.gms.common.api;

public interface j_2 {
}
