// Stand-in for androidx.lifecycle's Lifecycle under its shrunk name `a`.
package androidx.lifecycle

class a
