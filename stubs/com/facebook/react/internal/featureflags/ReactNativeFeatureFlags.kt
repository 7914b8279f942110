// Stand-in for React Native's feature flag override: records the provider; a later override replaces it.
package com.facebook.react.internal.featureflags

interface ReactNativeFeatureFlagsProvider {
    fun useCanaryFeatures(): Boolean
    fun useExperimentalFeatures(): Boolean
}

object ReactNativeFeatureFlagsCxxInterop {
    var provider: ReactNativeFeatureFlagsProvider? = null
        private set

    @JvmStatic
    fun override(provider: ReactNativeFeatureFlagsProvider) {
        this.provider = provider
    }
}
