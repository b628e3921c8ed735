/*
 * Declares one accessor, getProjection, through which implementers supply a d_2 instance.
 */
package app.map;

import ll.d_2;

public interface ProjectionProvider {
    d_2 getProjection();
}
