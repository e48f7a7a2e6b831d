/*
 * Runs an OEM licence check for an OEMInfo and packs the native return code, its message and the
 * due date into an OEMCheckResult. The PIN variant is chosen when a non-zero PIN is set.
 */
package com.fennovik.kjdp.jni.oem;

import com.fennovik.kcbp.util.EncryptJNI;
import com.fennovik.kjdp.commons.utils.DateUtils;

public class OEMCheckUtil {
    
    public static OEMCheckResult checkOEM(OEMInfo oemInfo) {
        // Uses the current date from DateUtils as the trade date.
        return checkOEM(oemInfo, DateUtils.currentDate());
    }
    
    public static OEMCheckResult checkOEM(OEMInfo oemInfo, String tradeDate) {
        OEMCheckResult result = new OEMCheckResult();
        // The first construction of EncryptJNI runs its static block and loads the native
        // libraries.
        EncryptJNI encryptJNI = new EncryptJNI();
        int retCode;
        int[] dueDateArr = new int[1];
        // A PIN of 0, the OEMInfo default, selects the check without a PIN. tradeDate goes through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException.
        if (oemInfo.getPinCode() != 0) {
            retCode = encryptJNI.checkOEMWithPIN(oemInfo.getProductName(), oemInfo.getOemCode(), oemInfo.getOemAuthCode(), 
                           oemInfo.getGrantee(), Integer.parseInt(tradeDate), dueDateArr, oemInfo.getPinCode());
        } else {
            retCode = encryptJNI.checkOEM(oemInfo.getProductName(), oemInfo.getOemCode(), oemInfo.getOemAuthCode(), 
                           oemInfo.getGrantee(), Integer.parseInt(tradeDate), dueDateArr);
        }
        result.setFlag(retCode);
        result.setPrompt(retCode);
        // The native call fills dueDateArr[0]. If it leaves that element untouched, the due date
        // reads "0".
        result.setDueDate(String.valueOf(dueDateArr[0]));
        return result;
    }

}
