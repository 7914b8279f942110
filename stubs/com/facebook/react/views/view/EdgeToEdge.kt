// Stand-in for React Native's edge-to-edge switch, read by the React activity stand-in.
package com.facebook.react.views.view

var isEdgeToEdgeFeatureFlagOn = false
    private set

fun setEdgeToEdgeFeatureFlagOn() {
    isEdgeToEdgeFeatureFlagOn = true
}
