/*
 * Single-method contract that runs an atom for a request under its configuration and returns a
 * BusinessResult.
 */
package com.fennovik.kjdp.core.atom;

import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

public interface AtomInvoker {

    BusinessResult doAtom(GenericRequest request, AtomConfig atomConfig);

}
