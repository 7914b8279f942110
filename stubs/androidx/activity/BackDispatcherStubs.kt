// Stand-in for androidx.activity's back dispatcher under its shrunk name `a`.
package androidx.activity

class a
