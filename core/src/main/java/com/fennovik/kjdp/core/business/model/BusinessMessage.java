/*
 * Marker type that lets business messages reuse the general message contract unchanged.
 */
package com.fennovik.kjdp.core.business.model;

import com.fennovik.kjdp.core.model.KjdpMessage;

public interface BusinessMessage extends KjdpMessage {

}
