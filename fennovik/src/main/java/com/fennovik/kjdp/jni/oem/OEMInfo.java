/*
 * Carries the inputs of an OEM check. OEMCheckUtil passes productName as the application name,
 * oemCode as the product code, oemAuthCode as the OEM key value and grantee as the authorized
 * customer name.
 */
package com.fennovik.kjdp.jni.oem;

public class OEMInfo {

    private String productName;     // OEM产品名称
    private String oemCode;         // 厂商产品编号,产品号
    private String oemAuthCode;     // OEM授权码
    private String grantee;         // 授权客户名
    /**
     * A value of 0 means no PIN and makes OEMCheckUtil call the check without one, so a PIN of 0
     * is never sent to the native check.
     */
    private int    pinCode = 0;     // 用户PIN码，默认为0
    
    public OEMInfo() {
    }

    /**
     * Leaves pinCode at 0, so instances built this way go through the check without a PIN.
     */
    public OEMInfo(String productName, String oemCode, String oemAuthCode, String grantee) {
        this.productName = productName;
        this.oemCode = oemCode;
        this.oemAuthCode = oemAuthCode;
        this.grantee = grantee;
    }

    public String getProductName() {
        return productName;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }
    
    public String getOemCode() {
        return oemCode;
    }
    public void setOemCode(String oemCode) {
        this.oemCode = oemCode;
    }

    public String getOemAuthCode() {
        return oemAuthCode;
    }
    public void setOemAuthCode(String oemAuthCode) {
        this.oemAuthCode = oemAuthCode;
    }
    
    public String getGrantee() {
        return grantee;
    }
    public void setGrantee(String grantee) {
        this.grantee = grantee;
    }

    public int getPinCode() {
        return pinCode;
    }

    public void setPinCode(int pinCode) {
        this.pinCode = pinCode;
    }
    
    
}
