/*
 * Converts each outbound Message into its encoded form by handing it, with the endpoint given at
 * construction, to the transformer returned by NettyMessageTransformer.newInstance(). Both fields
 * are set only in the constructor, so one instance can be shared across channels.
 */
package com.fennovik.kjdp.transport.support.netty.codec;

import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.support.Endpoint;
import com.fennovik.kjdp.transport.support.KjdpMessageTransformer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * NettyEncoder with netty-4.x
 */
@ChannelHandler.Sharable
public class NettyEncoder extends MessageToMessageEncoder {
	private Endpoint end;
	private KjdpMessageTransformer nettyMessageTransformer;
	public NettyEncoder(Endpoint end){
		this.end = end;
		nettyMessageTransformer = NettyMessageTransformer.newInstance();
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, List out) throws Exception {
			// The cast requires msg to be a Message; any other type fails with ClassCastException,
			// which MessageToMessageEncoder wraps in an EncoderException.
			out.add(nettyMessageTransformer.encode(end, (Message) msg));
	}
}
