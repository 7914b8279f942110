// Stand-in for androidx.activity's OnBackPressedDispatcher, which comes only as an AAR.
package androidx.activity

class OnBackPressedDispatcher
