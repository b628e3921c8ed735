// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8;

/** A Java function the script calls; the script gets undefined. */
public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
