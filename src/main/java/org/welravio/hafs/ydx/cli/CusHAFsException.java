/*
 * Unchecked exception for device-library failures that can carry a numeric reason code and a trial
 * count, both zero unless a constructor sets them.
 */
package org.welravio.hafs.ydx.cli;

public class CusHAFsException extends RuntimeException {

    private static final long serialVersionUID = -8940196742313994740L;
    private int reason;
    private int iTrials;

    public CusHAFsException() {
        super();
    }

    public CusHAFsException(String msg) {
        super(msg);
    }

    public CusHAFsException(String msg, int reason) {
        super(msg);
        this.reason = reason;
    }

    public CusHAFsException(String msg, int reason, int iTrials) {
        super(msg);
        this.reason = reason;
        this.iTrials = iTrials;
    }

    public final int getTrials() {
        return iTrials;
    }

    public final int getReason() {
        return this.reason;
    }

    /**
     * Appends the reason in hex only when it is nonzero: message "open failed" with reason 26
     * becomes "open failed: 0x1a" followed by a newline.
     */
    public final String getMessage() {
        String s = super.getMessage();

        return (this.reason == 0) ? s : s + ": 0x" + Integer.toHexString(this.reason) + "\n";
    }

    /**
     * Gives the same text as getMessage, without the class-name prefix Throwable.toString would
     * add.
     */
    public final String toString() {
        String s = super.getMessage();

        return (this.reason == 0) ? s : s + ": 0x" + Integer.toHexString(this.reason) + "\n";
    }
}
