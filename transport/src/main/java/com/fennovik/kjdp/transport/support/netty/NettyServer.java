/*
 * Runs a TCP server on Netty: the Builder collects port, codec, extra handlers and thread counts,
 * and build binds the port and returns a NettyServer that owns the bound channel and both event
 * loop groups. Each accepted connection gets its pipeline from KjdpChannelInitializer, which
 * frames messages with a 4-byte length prefix ahead of the codec and the named handlers. close
 * shuts the groups down and waits for the channel to close, and works once per built server.
 * Loading the class also installs a JVM-wide default uncaught exception handler.
 */
package com.fennovik.kjdp.transport.support.netty;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.fennovik.kjdp.commons.utils.LogUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.Closeable;
import java.util.Map;

/**
 * Netty TCP server
 * 
 */
public class NettyServer implements Closeable {
	// 获取本机内核数
	public static final int cpus = Runtime.getRuntime().availableProcessors();

	static {
		// Replaces the default for every thread in the JVM, not just Netty's; it logs the thread
		// name and walks the cause chain, throwing if any link is an OutOfMemoryError.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				LogUtils.error("Thread Exc {}", t.getName(), e);
				Throwable x = e;
				while (x != null) {
					if (x instanceof OutOfMemoryError) {
						throw new RuntimeException("OutOfMemoryError");
					}
					x = x.getCause();
				}
			}
		});
	}

	private Channel channel;

	private EventLoopGroup bossGroup;

	private EventLoopGroup workerGroup;

	private NettyServer() {
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public void setBossGroup(EventLoopGroup bossGroup) {
		this.bossGroup = bossGroup;
	}

	public void setWorkerGroup(EventLoopGroup workerGroup) {
		this.workerGroup = workerGroup;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Port 0 makes the bind pick a free ephemeral port.
		 */
		private int port = 0;

		/**
		 * In a HashMap a repeated name replaces the earlier handler, and several handlers reach
		 * the pipeline in hash order, not the order they were added.
		 */
		private Map<String, ChannelHandler> handlers = Maps.newHashMap();

		private ChannelHandler encoder = new HttpResponseEncoder();

		private ChannelHandler decoder = new HttpRequestDecoder();

		/**
		 * With 8 processors the defaults give 8 boss and 32 worker threads.
		 */
		private int numBossThreads = cpus;

		private int numWorkerThreads = cpus * 4;

		public Builder port(int port) {
			this.port = port;
			return this;
		}

		public Builder addHandler(String name, ChannelHandler handler) {
			Preconditions.checkNotNull(handler);
			this.handlers.put(name, handler);
			return this;
		}

		public Builder encoder(ChannelHandler encoder) {
			this.encoder = encoder;
			return this;
		}

		public Builder decoder(ChannelHandler decoder) {
			this.decoder = decoder;
			return this;
		}

		public Builder numBossThreads(int numBossThreads) {
			this.numBossThreads = numBossThreads;
			return this;
		}

		public Builder numWorkerThreads(int numWorkerThreads) {
			this.numWorkerThreads = numWorkerThreads;
			return this;
		}

		/**
		 * If binding fails, the event loop groups created here are shut down and the error is
		 * logged and thrown.
		 */
		public NettyServer build() {
			NettyServer server = null;
			ChannelInitializer<SocketChannel> channelInitializer = new KjdpChannelInitializer(
					handlers, encoder, decoder);
			EventLoopGroup bossGroup = new NioEventLoopGroup(numBossThreads);
			EventLoopGroup workerGroup = new NioEventLoopGroup(numWorkerThreads);
			try {
				ServerBootstrap b = new ServerBootstrap();
				b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class);
				b.childHandler(channelInitializer);
				b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10 * 1000);
				b.childOption(ChannelOption.SO_KEEPALIVE, true);
				b.childOption(ChannelOption.TCP_NODELAY, true);
				// sync blocks the caller until the bind finishes, so build returns only with a
				// bound channel, and the server object is created only after that point.
				Channel ch = b.bind(port).sync().channel();
				LogUtils.info("TCP 服务已经启动，端口：[{}]", port);
				server = new NettyServer();
				server.setChannel(ch);
				server.setBossGroup(bossGroup);
				server.setWorkerGroup(workerGroup);
			} catch (Exception e) {
				LogUtils.error(e.getMessage(), e);
				bossGroup.shutdownGracefully();
				workerGroup.shutdownGracefully();
				throw new IllegalStateException(e.getMessage(), e);
			}
			return server;
		}
	}

	public static class KjdpChannelInitializer extends
			ChannelInitializer<SocketChannel> {

		final Map<String, ChannelHandler> handlers;
		final ChannelHandler encoder;
		final ChannelHandler decoder;

		public KjdpChannelInitializer(Map<String, ChannelHandler> handlers,
				ChannelHandler encoder, ChannelHandler decoder) {
			this.handlers = handlers;
			this.encoder = encoder;
			this.decoder = decoder;
		}

		/**
		 * Stays null when the logger enables no level, and then no LoggingHandler is added.
		 */
		public static LogLevel logLevel = null;
		
		static {
			// Levels are checked from TRACE up, so the logging handler logs at the most detailed
			// level the configuration enables (INFO under the shipped log4j.properties).
			InternalLogger logger = InternalLoggerFactory.getInstance(LogUtils.class);
			if (logger.isTraceEnabled()) {
				logLevel = LogLevel.TRACE;
			} else if (logger.isDebugEnabled()) {
				logLevel = LogLevel.DEBUG;
			} else if (logger.isInfoEnabled()) {
				logLevel = LogLevel.INFO;
			} else if (logger.isWarnEnabled()) {
				logLevel = LogLevel.WARN;
			} else if (logger.isErrorEnabled()) {
				logLevel = LogLevel.ERROR;
			}
		}

		@Override
		protected void initChannel(SocketChannel ch) throws Exception {
			final ChannelPipeline pipeline = ch.pipeline();
			if(logLevel != null){
				pipeline.addLast(new LoggingHandler(logLevel));
			}
			// Outbound, the prepender writes the encoder's output length as a 4-byte prefix;
			// inbound, the frame decoder reads that prefix, caps the whole frame at 16384 bytes
			// and strips the 4 bytes. A prefix of 100 gives a 104-byte frame passed on as a
			// 100-byte body, and the largest body is 16380 bytes.
			pipeline.addLast(new LengthFieldPrepender(4));
			pipeline.addLast(new LengthFieldBasedFrameDecoder(16 * 1024,0,4,0,4));
			// The same encoder, decoder and handler instances go into every channel's pipeline, so
			// Netty accepts a second connection only if they are marked @Sharable.
			pipeline.addLast(encoder);
			pipeline.addLast(decoder);
			for (Map.Entry<String, ChannelHandler> handler : this.handlers.entrySet()) {
				pipeline.addLast(handler.getKey(), handler.getValue());
			}
		}
	}

	@Override
	public void close(){
		// After a close has run the channel is null, so a second close throws here.
		if (null == this.channel) {
			throw new RuntimeException("不能停止服务，因为服务未启动。");
		}
		
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
		
		// Shutting down the groups closes the bound channel, and waiting on its close future makes
		// close return only once the listener is gone.
		channel.closeFuture().syncUninterruptibly();
		bossGroup = null;
		workerGroup = null;
		channel = null;
	}
}
