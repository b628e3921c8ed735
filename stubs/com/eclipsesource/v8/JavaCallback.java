// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8;

/** A Java function the script calls; its value goes back to the script. */
public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
