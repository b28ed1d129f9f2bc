// Stand-in for the obfuscated androidx.fragment special-effect and transition pieces (outside code).
package androidx.fragment.app

import android.app.SharedElementCallback
import android.view.View

/** An animation effect; c.a is the operation that completes it. */
class e_2(@JvmField val c: AnimationInfo) {
    class AnimationInfo(@JvmField val a: Operation)

    class Operation {
        val completedEffects = ArrayList<e_2>()

        fun c(effect: e_2) {
            completedEffects.add(effect)
        }
    }
}

/** An operation; c is its fragment. */
class D0_2(@JvmField val c: TransitionFragment) {
    class TransitionFragment(private val enterTransitionCallback: SharedElementCallback?) {
        fun getEnterTransitionCallback(): SharedElementCallback? = enterTransitionCallback
    }
}

/** Transition state; o is whether the transaction is a pop, lastInViews the incoming shared elements by name. */
class n_2(@JvmField val o: Boolean, @JvmField val lastInViews: Map<String, View>)

object r0_2 {
    /** The platform transition implementation. */
    @JvmField
    val a: Any = Any()
}
