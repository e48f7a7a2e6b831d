/*
 * Writes and reads requests and responses as ByteBuf frames with the same layout: an int version
 * length, the version bytes, an int protocol code, an int data length, then the serialized body.
 * The protocol code selects Hessian or Kryo through SerializeUtils in both directions, so writer
 * and reader must use the same codes. One lazily created instance is returned to every caller of
 * newInstance.
 */
package com.fennovik.kjdp.transport.support.netty.codec;

import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.support.KjdpMessageTransformer;
import com.fennovik.kjdp.transport.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.CodecException;

import java.io.IOException;

public class NettyMessageTransformer extends KjdpMessageTransformer<ByteBuf> {

	/**
	 * Twelve bytes is the three 4-byte ints in each frame (version length, protocol, data length);
	 * the version and body lengths are added to this.
	 */
	public static final int REQUEST_HEAD_SIZE = 12;
	public static final int RESPONSE_HEAD_SIZE = 12;
	private static NettyMessageTransformer nettyMessageTransformer;

	private NettyMessageTransformer() {

	}

	/**
	 * The first call creates the instance, and later calls return that same object, so the encoder
	 * and decoder share it.
	 */
	public static KjdpMessageTransformer newInstance() {
		if (nettyMessageTransformer == null) {
			nettyMessageTransformer = new NettyMessageTransformer();
		}
		return nettyMessageTransformer;
	}
	
	/**
	 * Sizes the buffer exactly: with 3 version bytes and a 20-byte body, 12 + 3 + 20 = 35 bytes.
	 */
	public ByteBuf serializeRequest(Request request) throws IOException {
		//指定长度
		int byteLength = REQUEST_HEAD_SIZE;
		//计算版本信息占用的byte[]长度
		byte[] versionBytes = request.getVersion().getBytes(DEFAULT_CHARSET);
		byteLength += versionBytes.length;
		//序列化包体
		byte[] dataBytes = serializeData(request,request.getProtocol());
		byteLength += dataBytes.length;
		//按照byte[]指定长度,创建缓存
		ByteBuf byteBuf = Unpooled.buffer(byteLength);
		//始终假定byteBuf足够大
		byteBuf.writeInt(versionBytes.length);
		byteBuf.writeBytes(versionBytes);
		byteBuf.writeInt(request.getProtocol());
		byteBuf.writeInt(dataBytes.length);
		byteBuf.writeBytes(dataBytes);
		return byteBuf;
	}

	/**
	 * Reads fields in the same order serializeRequest writes them. A buffer shorter than a stated
	 * length makes readInt or readBytes throw IndexOutOfBoundsException.
	 */
	public Request deserializeRequest(ByteBuf buff) throws IOException {
		int versionLength = buff.readInt();
		byte[] versionBytes = new byte[versionLength];
		buff.readBytes(versionBytes);
		int protocol = buff.readInt();
		int dataLenght = buff.readInt();
		byte[] dataBytes = new byte[dataLenght];
		buff.readBytes(dataBytes);
		// The element type is inferred from the return type, so a body holding another type fails
		// with ClassCastException here.
		return deserializeData(dataBytes,protocol);
	}

	/**
	 * Uses the same layout and sizing as serializeRequest, with the response's own version and
	 * protocol.
	 */
	public ByteBuf serializeResponse(Response response) throws IOException {
		int byteLength = RESPONSE_HEAD_SIZE;
		byte[] versionBytes = response.getVersion().getBytes(DEFAULT_CHARSET);
		byteLength += versionBytes.length;
		byte[] bytes = serializeData(response,response.getProtocol());
		byteLength += bytes.length;
		
		ByteBuf buff = Unpooled.buffer(byteLength);
		buff.writeInt(versionBytes.length);
		buff.writeBytes(versionBytes);
		buff.writeInt(response.getProtocol());
		buff.writeInt(bytes.length);
		buff.writeBytes(bytes);
		return buff;
	}

	public Response deserializeResponse(ByteBuf buff) throws IOException {
		int versionLength = buff.readInt();
		byte[] versionBytes = new byte[versionLength];
		buff.readBytes(versionBytes);
		int protocol = buff.readInt();
		int dataLenght = buff.readInt();
		byte[] dataBytes = new byte[dataLenght];
		buff.readBytes(dataBytes);
		return deserializeData(dataBytes,protocol);
	}

	private static <K> byte[] serializeData(K data, int serializeType)
			throws IOException {
		// An unknown code throws CodecException before any bytes are written.
		switch (serializeType) {
		case Message.HESSIAN_PROTOCOL_TYPE:
			return SerializeUtils.hessianSerialize(data);
		case Message.KRYO_PROTOCOL_TYPE:
			return SerializeUtils.kryoSerialize(data);
		default:
			throw new CodecException("不存在的协议信息:[" + serializeType + "]。");
		}
	}

	private static <T> T deserializeData(byte[] dataBytes, int serializeType)
			throws IOException {
		// Mirrors serializeData, so a code accepted when writing is also accepted when reading.
		switch (serializeType) {
		case Message.HESSIAN_PROTOCOL_TYPE:
			return SerializeUtils.hessianDeserialize(dataBytes);
		case Message.KRYO_PROTOCOL_TYPE:
			return SerializeUtils.kryoDeserialize(dataBytes);
		default:
			throw new CodecException("不存在的协议信息:[" + serializeType + "]。");
		}
	}
	
}
