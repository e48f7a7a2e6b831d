/*
 * Returns a new GenericAtomInvoker on every call, so callers never share an invoker.
 */
package com.fennovik.kjdp.core.atom;

public class AtomFactory {

    public static AtomInvoker getAtomInvoker() {
        return new GenericAtomInvoker();
    }
}
