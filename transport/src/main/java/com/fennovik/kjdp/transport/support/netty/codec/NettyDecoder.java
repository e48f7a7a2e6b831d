/*
 * Converts each inbound Netty message into one decoded object by passing it, with the endpoint
 * given at construction, to the transformer returned by NettyMessageTransformer.newInstance().
 * Both fields are set only in the constructor, so one instance can be shared across channels.
 */
package com.fennovik.kjdp.transport.support.netty.codec;

import com.fennovik.kjdp.transport.support.Endpoint;
import com.fennovik.kjdp.transport.support.KjdpMessageTransformer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * NettyDecoder with netty-4.x
 */
@ChannelHandler.Sharable
public class NettyDecoder extends MessageToMessageDecoder {
	private Endpoint end;
	private KjdpMessageTransformer nettyMessageTransformer;
	public NettyDecoder(Endpoint end){
		this.end = end;
		nettyMessageTransformer = NettyMessageTransformer.newInstance();
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, Object msg, List out) throws Exception {
			// Adds exactly one result to out for each inbound msg. An exception from the
			// transformer propagates, and MessageToMessageDecoder rethrows it as a
			// DecoderException.
			out.add(nettyMessageTransformer.decode(end, msg));
	}
}
