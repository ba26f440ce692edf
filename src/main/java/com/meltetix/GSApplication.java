/*
 * Concrete application class; all its behaviour comes from the inherited abstract root.
 */
package com.meltetix;

public class GSApplication extends GSApplicationRoot {
    public GSApplication() {
        super();
    }
}
