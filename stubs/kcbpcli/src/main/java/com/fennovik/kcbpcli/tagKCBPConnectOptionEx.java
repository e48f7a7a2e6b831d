package com.fennovik.kcbpcli;

/**
 * Replacement of the KCBP vendor client's connect option (stand-in, see stubs/kcbpcli).
 * KCBP连接选项: 由Spring按属性创建, 客户端按 szAddress:nPort 连接KCBP中间件.
 */
public class tagKCBPConnectOptionEx {

    public String szServerName;
    public String username;
    public String password;
    public int nProtocal;
    public int nPort;
    public String szAddress;
    public String szSendQName;
    public String szReceiveQName;
    public String szSSL;

    public String getSzServerName() { return szServerName; }
    public void setSzServerName(String szServerName) { this.szServerName = szServerName; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public int getnProtocal() { return nProtocal; }
    public void setnProtocal(int nProtocal) { this.nProtocal = nProtocal; }

    public int getnPort() { return nPort; }
    public void setnPort(int nPort) { this.nPort = nPort; }

    public String getSzAddress() { return szAddress; }
    public void setSzAddress(String szAddress) { this.szAddress = szAddress; }

    public String getSzSendQName() { return szSendQName; }
    public void setSzSendQName(String szSendQName) { this.szSendQName = szSendQName; }

    public String getSzReceiveQName() { return szReceiveQName; }
    public void setSzReceiveQName(String szReceiveQName) { this.szReceiveQName = szReceiveQName; }

    public String getSzSSL() { return szSSL; }
    public void setSzSSL(String szSSL) { this.szSSL = szSSL; }
}
