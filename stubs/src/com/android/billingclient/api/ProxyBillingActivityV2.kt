// Stand-in for Play Billing's ProxyBillingActivityV2: an activity that relays flow results to a receiver (outside code).
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var f: ResultReceiver? = null
}
