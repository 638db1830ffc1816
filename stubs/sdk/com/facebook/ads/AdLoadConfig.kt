// Stand-in for Facebook Audience Network's load configuration: the listener for one load.
package com.facebook.ads

class AdLoadConfig<L> private constructor(internal val listener: L?) {
    class Builder<L> internal constructor() {
        private var listener: L? = null

        fun withAdListener(listener: L): Builder<L> = apply { this.listener = listener }

        fun build(): AdLoadConfig<L> = AdLoadConfig(listener)
    }
}
