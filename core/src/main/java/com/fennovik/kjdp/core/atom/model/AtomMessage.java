package com.fennovik.kjdp.core.atom.model;

import com.fennovik.kjdp.core.model.KjdpMessage;

/**
 * atom消息的抽象
 */
public interface AtomMessage extends KjdpMessage {
}
