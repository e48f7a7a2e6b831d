/*
 * Holds the outcome of an OEM check: the native return code, a message derived from it and the due
 * date as text.
 */
package com.fennovik.kjdp.jni.oem;

public class OEMCheckResult {
    private int     flag;       // 正数:可用(剩余天数),-4:过期,其他负数:异常
    private String  prompt;
    private String  dueDate;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * A flag of 0 is neither available nor overdue and falls into the error case, as in
     * setPrompt(int).
     */
    public boolean isAvailable() {
        return flag > 0;
    }

    public boolean isOverDue() {
        return flag == -4;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * For example, 30 gives the success message with 30 days, -4 gives the expiry message, and 0
     * or -1 gives the error message.
     */
    public void setPrompt(int retCode) {
        /*
         * > 0 OEM到期剩余天数
         * -4  OEM到期
         * 其他 OEM信息有误
         */
        if (retCode > 0) {
            this.prompt = "OEM认证成功，剩余有效天数: " + retCode;
        } else if (retCode == -4) {
            this.prompt = "OEM已过期，请重新申请。";
        } else {
            this.prompt = "OEM信息有误！";
        }
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

}
