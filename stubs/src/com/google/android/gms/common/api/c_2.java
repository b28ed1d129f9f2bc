// Stand-in for the GMS API client interface (outside code).
package com.google.android.gms.common.api;

public interface c_2 {
}
