/*
 * Role a codec plays, choosing which message type it encodes and decodes.
 */
package com.fennovik.kjdp.transport.support;

/**
 * 角色
 */
public enum Endpoint {
	SERVER,CLIENT
}
