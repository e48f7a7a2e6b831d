package com.fennovik.kjdp.core.service.model;

import com.fennovik.kjdp.core.model.KjdpMessage;

/**
 * <p>
 * 服务消息接口定义.
 */
public interface ServiceMessage extends KjdpMessage {

}
