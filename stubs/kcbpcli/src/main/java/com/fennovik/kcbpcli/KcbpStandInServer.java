package com.fennovik.kcbpcli;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in KCBP middleware server for tests and local runs (stubs/kcbpcli); it does no business of its
 * own. 每个调用的应答只由请求算出: 第一个结果集为一行状态(返回码0, 信息为空), 第二个结果集为一行,
 * 列为上送的参数(名称与值原样), 外加功能号 FUNC_ID 与路由前缀 ROUTE.
 * <p>
 * 启动: {@code java -cp kcbpcli-stub.jar com.fennovik.kcbpcli.KcbpStandInServer <port>},
 * 测试中: {@code new KcbpStandInServer(port).start()} ... {@code stop()}; port 0 取空闲端口, 见 {@link #getPort()}.
 */
public class KcbpStandInServer {

    /** 应答结果集中功能号的列名 */
    public static final String FUNC_ID = "FUNC_ID";

    /** 应答结果集中路由前缀(系统参数7)的列名 */
    public static final String ROUTE = "ROUTE";

    private final int port;

    private ServerSocket serverSocket;

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public KcbpStandInServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 21000;
        KcbpStandInServer server = new KcbpStandInServer(port).start();
        System.out.println("KCBP stand-in middleware listening on 127.0.0.1:" + server.getPort());
    }

    /** 在127.0.0.1上监听 */
    public synchronized KcbpStandInServer start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final ServerSocket ss = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept(ss);
            }
        }, "kcbp-stand-in-" + ss.getLocalPort());
        acceptor.start();
        return this;
    }

    /** 停止监听并断开所有连接 */
    public synchronized void stop() {
        closeQuietly(serverSocket);
        serverSocket = null;
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
        clients.clear();
    }

    /** 实际监听的端口 */
    public int getPort() {
        return serverSocket == null ? port : serverSocket.getLocalPort();
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket socket = ss.accept();
                clients.add(socket);
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "kcbp-stand-in-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // 已停止
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                KcbpFrame.write(out, answer(KcbpFrame.read(in)));
            }
        } catch (EOFException e) {
            // 客户端断开
        } catch (IOException e) {
            // 连接已断开或服务已停止
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    private List<byte[]> answer(List<byte[]> request) {
        List<byte[]> reply = new ArrayList<byte[]>();
        String command = request.isEmpty() ? "" : KcbpFrame.str(request.get(0));
        if ("CONNECT".equals(command)) {
            reply.add(KcbpFrame.bytes("0"));
            reply.add(KcbpFrame.bytes(""));
            return reply;
        }
        if (!"CALL".equals(command) || request.size() < 3) {
            reply.add(KcbpFrame.bytes("-1"));
            reply.add(KcbpFrame.bytes("unknown request: " + command));
            return reply;
        }
        reply.add(KcbpFrame.bytes("0"));
        reply.add(KcbpFrame.bytes(""));
        reply.add(KcbpFrame.bytes("2"));

        // 状态结果集: 第2列返回码, 第3列信息
        reply.add(KcbpFrame.bytes("3"));
        reply.add(KcbpFrame.bytes("LEVEL"));
        reply.add(KcbpFrame.bytes("CODE"));
        reply.add(KcbpFrame.bytes("MSG"));
        reply.add(KcbpFrame.bytes("000"));
        reply.add(KcbpFrame.bytes("1"));
        reply.add(KcbpFrame.bytes("0"));
        reply.add(KcbpFrame.bytes("0"));
        reply.add(KcbpFrame.bytes(""));

        // 数据结果集: 一行, 上送参数 + 功能号 + 路由前缀
        List<byte[]> names = new ArrayList<byte[]>();
        List<byte[]> values = new ArrayList<byte[]>();
        StringBuilder blobFlags = new StringBuilder();
        for (int i = 3; i + 2 < request.size(); i += 3) {
            blobFlags.append("B".equals(KcbpFrame.str(request.get(i))) ? '1' : '0');
            names.add(request.get(i + 1));
            values.add(request.get(i + 2));
        }
        names.add(KcbpFrame.bytes(FUNC_ID));
        values.add(request.get(1));
        names.add(KcbpFrame.bytes(ROUTE));
        values.add(request.get(2));
        blobFlags.append("00");
        reply.add(KcbpFrame.bytes(String.valueOf(names.size())));
        reply.addAll(names);
        reply.add(KcbpFrame.bytes(blobFlags.toString()));
        reply.add(KcbpFrame.bytes("1"));
        reply.addAll(values);
        return reply;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignore) {
            // 已关闭
        }
    }
}
