/*
 * Runs device authentication and PIN operations against an application handle through
 * invokeMethod. verifyPIN and unblockPIN turn an incorrect PIN into a successful result carrying
 * PinInfo with verify set to FALSE and the remaining retry count. Every other failure is passed
 * back as an error. changePIN always clears the secure state afterwards, whatever the outcome.
 */
package org.welravio.skf.handle;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKFVerifyHandler extends BaseSKFHandler {

    final static Logger log = LoggerFactory.getLogger(SKFVerifyHandler.class);

    public static BaseResult devAuth(WindowSKFApi ukey, PointerByReference pHdev, Struct_DATABLOB authData) {
        Pointer pointer = getPointer(pHdev);
        // Arguments are the handle pointer, the blob and its size from authData.size(); argument
        // classes are passed as null.
        Object[] args = new Object[]{pointer, authData, authData.size()};
        return invokeMethod(ukey, "SKF_DevAuth", args, null);
    }

    public static BaseResult changePIN(WindowSKFApi ukey, PointerByReference p_happ, String oldPin, String newPIN, int PinType) {
        IntByReference pulRetryCount = new IntByReference();
        Pointer appPointer = getPointer(p_happ);
        Object[] args = new Object[]{appPointer, PinType, oldPin, newPIN, pulRetryCount};
        Class[] argsClass = new Class[]{Pointer.class, Integer.class, String.class, String.class, IntByReference.class};
        // The retry count is filled by the call but never read here.
        BaseResult skfChangePIN = invokeMethod(ukey, "SKF_ChangePIN", args, argsClass);
        free(pulRetryCount);
        // Called after every change attempt, success or failure, so callers must verify the PIN
        // again before any protected operation.
        clearSecureState(ukey, p_happ);
        return skfChangePIN;
    }

    /**
     * Callers must check PinInfo.verify and not only the result flag. For example, a wrong PIN
     * with 3 retries left returns okData with verify FALSE and a remaining count of 3.
     */
    public static BaseResult<PinInfo, IBaseStatus> verifyPIN(WindowSKFApi ukey, PointerByReference p_happ, String userPin, int pinType) {
        IntByReference lbr_pulRetryCount = new IntByReference();
        PinInfo pinInfo = new PinInfo();
        Object[] args = new Object[]{getPointer(p_happ), pinType, userPin, lbr_pulRetryCount};
        Class[] argsClass = new Class[]{Pointer.class, Integer.class, String.class, IntByReference.class};
        try {
            BaseResult skfVerifyPIN = invokeMethod(ukey, "SKF_VerifyPIN", args, argsClass);
            if (skfVerifyPIN.getResult()) {
                pinInfo.setPulRemainRetryCount(null);
                pinInfo.setVerify(Boolean.TRUE);
                return BaseResult.okData(pinInfo);
            } else {
                long value = lbr_pulRetryCount.getValue();
                log.debug("SKF_VerifyPIN call. retry count = [" + value + "]");
                // The error code is parsed as a decimal integer from the message text, and a
                // non-numeric message throws NumberFormatException.
                Integer ret = Integer.valueOf(skfVerifyPIN.getMsg());
                // 0x0A000024: SKF 错误码 SAR_PIN_INCORRECT
                if (ret.intValue() == 0x0A000024) {
                    pinInfo.setPulRemainRetryCount(value);
                    pinInfo.setVerify(Boolean.FALSE);
                    return BaseResult.okData(pinInfo);
                } else {
                    return skfVerifyPIN;
                }
            }
        } finally {
            // Frees the retry-count reference on every return path.
            free(lbr_pulRetryCount);
        }
    }


    /**
     * Success returns ok() with no PinInfo. The incorrect-PIN case is matched by comparing status
     * identity with SKFStatus.SAR_PIN_INCORRECT, unlike verifyPIN, which compares the numeric
     * code.
     */
    public static BaseResult<PinInfo, IBaseStatus> unblockPin(WindowSKFApi ukey, PointerByReference pHapp, String adminPin, String newUserPIN) {
        Pointer pointer = getPointer(pHapp);
        IntByReference lbr_pulRetryCount = new IntByReference();
        Object[] args = new Object[]{pointer, adminPin, newUserPIN, lbr_pulRetryCount};
        BaseResult<Integer, IBaseStatus> skfUnblockPIN = invokeMethod(ukey, "SKF_UnblockPIN", args, null);
        if (skfUnblockPIN.getResult()) {
            return BaseResult.ok();
        } else {
            long value = lbr_pulRetryCount.getValue();
            PinInfo pinInfo = new PinInfo();
            IBaseStatus status = skfUnblockPIN.getStatus();
            if (SKFStatus.SAR_PIN_INCORRECT == status) {
                pinInfo.setPulRemainRetryCount(value);
                pinInfo.setVerify(Boolean.FALSE);
                return BaseResult.okData(pinInfo);
            } else {
                return BaseResult.error(skfUnblockPIN.getStatus());
            }
        }
    }
}
