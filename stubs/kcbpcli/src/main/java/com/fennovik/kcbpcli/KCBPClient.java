package com.fennovik.kcbpcli;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the KCBP middleware vendor's client (stand-in, see stubs/kcbpcli): it reaches the
 * stand-in middleware {@link KcbpStandInServer} over TCP at szAddress:nPort of the connect option.
 * KCBP客户端: 每个句柄一条连接; 列名按0开始取, 列值按1开始取.
 */
public class KCBPClient {

    /** 网络异常: 连接不上 */
    private static final int ERR_CONNECT = 2003;
    /** 超时 */
    private static final int ERR_TIMEOUT = 2011;
    /** 网络异常: 连接已断开 */
    private static final int ERR_DISCONNECTED = 2054;
    /** 无更多结果集/记录 */
    private static final int NO_DATA = 100;

    private final Map<KCBPHandle, Session> sessions = new ConcurrentHashMap<KCBPHandle, Session>();

    public int KCBPCLI_Init(KCBPHandle handle) {
        sessions.put(handle, new Session());
        return 0;
    }

    public int KCBPCLI_SetOption(KCBPHandle handle, int pos, Object value) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        // 7: 连接选项, 13: SSL连接选项 (本替代只走明文TCP)
        if (pos == 7 || pos == 13) {
            if (!(value instanceof tagKCBPConnectOptionEx)) return -1;
            s.option = (tagKCBPConnectOptionEx) value;
        }
        return 0;
    }

    public int KCBPCLI_SetCliTimeOut(KCBPHandle handle, int seconds) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.timeout = seconds;
        if (s.socket != null) {
            try {
                s.socket.setSoTimeout(seconds * 1000);
            } catch (IOException e) {
                return ERR_DISCONNECTED;
            }
        }
        return 0;
    }

    public int KCBPCLI_SQLConnect(KCBPHandle handle, String serverName, String userName, String password) {
        Session s = sessions.get(handle);
        if (s == null || s.option == null) return -1;
        close(s);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(s.option.szAddress, s.option.nPort), s.timeout * 1000);
            socket.setSoTimeout(s.timeout * 1000);
            s.socket = socket;
            s.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            s.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            KcbpFrame.write(s.out, Arrays.asList(KcbpFrame.bytes("CONNECT"), KcbpFrame.bytes(serverName),
                    KcbpFrame.bytes(userName)));
            List<byte[]> reply = KcbpFrame.read(s.in);
            int code = Integer.parseInt(KcbpFrame.str(reply.get(0)));
            if (code != 0) {
                setError(s, code, KcbpFrame.str(reply.get(1)));
                close(s);
            }
            return code;
        } catch (IOException | RuntimeException e) {
            setError(s, ERR_CONNECT, "connect " + s.option.szAddress + ":" + s.option.nPort + " failed: " + e.getMessage());
            close(s);
            try {
                socket.close();
            } catch (IOException ignore) {
                // 已失败
            }
            return ERR_CONNECT;
        }
    }

    public int KCBPCLI_DisConnectForce(KCBPHandle handle) {
        Session s = sessions.get(handle);
        if (s != null) close(s);
        return 0;
    }

    public int KCBPCLI_Exit(KCBPHandle handle) {
        Session s = sessions.remove(handle);
        if (s != null) close(s);
        return 0;
    }

    public int KCBPCLI_BeginWrite(KCBPHandle handle) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.params.clear();
        s.blobs.clear();
        s.systemParams.clear();
        return 0;
    }

    public int KCBPCLI_SetSystemParam(KCBPHandle handle, int pos, String value) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.systemParams.put(pos, value);
        return 0;
    }

    public int KCBPCLI_SetValue(KCBPHandle handle, String name, String value) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.params.put(name, KcbpFrame.bytes(value == null ? "" : value));
        s.blobs.remove(name);
        return 0;
    }

    public int KCBPCLI_SetVal(KCBPHandle handle, String name, byte[] value, int len) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.params.put(name, Arrays.copyOf(value, Math.min(len, value.length)));
        s.blobs.put(name, Boolean.TRUE);
        return 0;
    }

    public int KCBPCLI_SQLExecute(KCBPHandle handle, String funcId) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        s.resultSets.clear();
        s.set = -1;
        s.row = -1;
        if (s.socket == null) {
            setError(s, ERR_DISCONNECTED, "connection dropped");
            return ERR_DISCONNECTED;
        }
        // CALL, 功能号, 路由(系统参数7), 然后每个参数: 类型(S/B), 名称, 值
        List<byte[]> request = new ArrayList<byte[]>();
        request.add(KcbpFrame.bytes("CALL"));
        request.add(KcbpFrame.bytes(funcId));
        String route = s.systemParams.get(7);
        request.add(KcbpFrame.bytes(route == null ? "" : route));
        for (Map.Entry<String, byte[]> e : s.params.entrySet()) {
            request.add(KcbpFrame.bytes(s.blobs.containsKey(e.getKey()) ? "B" : "S"));
            request.add(KcbpFrame.bytes(e.getKey()));
            request.add(e.getValue());
        }
        try {
            KcbpFrame.write(s.out, request);
            List<byte[]> reply = KcbpFrame.read(s.in);
            int code = Integer.parseInt(KcbpFrame.str(reply.get(0)));
            setError(s, code, KcbpFrame.str(reply.get(1)));
            readResultSets(s, reply);
            return code;
        } catch (SocketTimeoutException e) {
            // 应答已不可用, 关闭连接
            close(s);
            setError(s, ERR_TIMEOUT, "timeout after " + s.timeout + "s");
            return ERR_TIMEOUT;
        } catch (IOException e) {
            close(s);
            setError(s, ERR_DISCONNECTED, "connection dropped: " + e.getMessage());
            return ERR_DISCONNECTED;
        }
    }

    /** 应答: 返回码, 信息, 结果集个数, 每个结果集: 列数, 列名..., 各列BLOB标记(0/1), 行数, 按行的值... */
    private void readResultSets(Session s, List<byte[]> reply) {
        int p = 2;
        int sets = Integer.parseInt(KcbpFrame.str(reply.get(p++)));
        for (int i = 0; i < sets; i++) {
            ResultSet rs = new ResultSet();
            int cols = Integer.parseInt(KcbpFrame.str(reply.get(p++)));
            rs.names = new String[cols];
            for (int c = 0; c < cols; c++) {
                rs.names[c] = KcbpFrame.str(reply.get(p++));
            }
            rs.blobFlags = KcbpFrame.str(reply.get(p++));
            int rows = Integer.parseInt(KcbpFrame.str(reply.get(p++)));
            for (int r = 0; r < rows; r++) {
                byte[][] values = new byte[cols][];
                for (int c = 0; c < cols; c++) {
                    values[c] = reply.get(p++);
                }
                rs.rows.add(values);
            }
            s.resultSets.add(rs);
        }
    }

    public int KCBPCLI_GetErrorCode(KCBPHandle handle) {
        Session s = sessions.get(handle);
        return s == null ? -1 : s.errorCode;
    }

    public String KCBPCLI_GetErrorMsg(KCBPHandle handle) {
        Session s = sessions.get(handle);
        return s == null ? "invalid handle" : s.errorMsg;
    }

    public int KCBPCLI_SQLMoreResults(KCBPHandle handle) {
        Session s = sessions.get(handle);
        if (s == null || s.set + 1 >= s.resultSets.size()) return NO_DATA;
        s.set++;
        s.row = -1;
        return 0;
    }

    public int KCBPCLI_SQLFetch(KCBPHandle handle) {
        Session s = sessions.get(handle);
        ResultSet rs = current(s);
        if (rs == null || s.row + 1 >= rs.rows.size()) return NO_DATA;
        s.row++;
        return 0;
    }

    public int KCBPCLI_SQLNumResultCols(KCBPHandle handle) {
        ResultSet rs = current(sessions.get(handle));
        return rs == null ? 0 : rs.names.length;
    }

    /** 列名, col从0开始 */
    public String KCBPCLI_RsGetColName(KCBPHandle handle, int col) {
        ResultSet rs = current(sessions.get(handle));
        return rs == null || col < 0 || col >= rs.names.length ? null : rs.names[col];
    }

    /** 列值, col从1开始 */
    public String KCBPCLI_RsGetCol(KCBPHandle handle, int col) {
        return KcbpFrame.str(value(sessions.get(handle), col));
    }

    public String KCBPCLI_RsGetVal(KCBPHandle handle, int col) {
        return KCBPCLI_RsGetCol(handle, col);
    }

    /** BLOB列返回含"_BLOB_"的标记, 其余返回值本身; 不返回null */
    public String KCBPCLI_RsGetColUnBLOB(KCBPHandle handle, int col) {
        Session s = sessions.get(handle);
        ResultSet rs = current(s);
        byte[] v = value(s, col);
        if (v == null) return "";
        if (rs.blobFlags.charAt(col - 1) == '1') return "_BLOB_" + v.length;
        return KcbpFrame.str(v);
    }

    public byte[] KCBPCLI_RsGetValBytes(KCBPHandle handle, int col) {
        return value(sessions.get(handle), col);
    }

    public int KCBPCLI_RsClose(KCBPHandle handle) {
        Session s = sessions.get(handle);
        if (s != null) s.row = -1;
        return 0;
    }

    public int KCBPCLI_SQLCloseCursor(KCBPHandle handle) {
        Session s = sessions.get(handle);
        if (s != null) {
            s.resultSets.clear();
            s.set = -1;
            s.row = -1;
        }
        return 0;
    }

    private static ResultSet current(Session s) {
        return s == null || s.set < 0 || s.set >= s.resultSets.size() ? null : s.resultSets.get(s.set);
    }

    private static byte[] value(Session s, int col) {
        ResultSet rs = current(s);
        if (rs == null || s.row < 0 || s.row >= rs.rows.size() || col < 1 || col > rs.names.length) return null;
        return rs.rows.get(s.row)[col - 1];
    }

    private static void setError(Session s, int code, String msg) {
        s.errorCode = code;
        s.errorMsg = msg == null ? "" : msg;
    }

    private static void close(Session s) {
        if (s.socket != null) {
            try {
                s.socket.close();
            } catch (IOException ignore) {
                // 已关闭
            }
        }
        s.socket = null;
        s.in = null;
        s.out = null;
    }

    /** 一个句柄的连接与当前请求/应答 */
    private static class Session {
        tagKCBPConnectOptionEx option;
        int timeout = 60;
        Socket socket;
        DataInputStream in;
        DataOutputStream out;
        final Map<String, byte[]> params = new LinkedHashMap<String, byte[]>();
        final Map<String, Boolean> blobs = new HashMap<String, Boolean>();
        final Map<Integer, String> systemParams = new HashMap<Integer, String>();
        final List<ResultSet> resultSets = new ArrayList<ResultSet>();
        int set = -1;
        int row = -1;
        int errorCode;
        String errorMsg = "";
    }

    /** 一个结果集 */
    private static class ResultSet {
        String[] names;
        String blobFlags;
        final List<byte[][]> rows = new ArrayList<byte[][]>();
    }
}
