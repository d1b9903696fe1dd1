/*
 * Unchecked exception that each HAFsApi wrapper method throws when its error code is nonzero,
 * carrying that code and, for the PIN calls, a trial count.
 */
package com.BelteRio;

/**
 * 
*<p>
*描述：HAFs异常类。<br>
 */
public class HAFsException extends RuntimeException
{
	private static final long serialVersionUID = -8940196742313994740L;
	private int reason;
	private int iTrials;
	public HAFsException() {
		super();
	} 
	public HAFsException(String msg) {
		super(msg);
	}
	public HAFsException(String msg, int reason) {
		super(msg);
		this.reason = reason;
	}
	public HAFsException(String msg, int reason, int iTrials) {
		super(msg);
		this.reason = reason;
		this.iTrials = iTrials;
	}
	public final int getTrials() {
		return iTrials;
	}
	public final int getReason() {
		return reason;
	}
	@Override
	public final String getMessage() {
		String res = super.getMessage();
		// A nonzero reason is appended in hex: reason 0x0F000001 gives "msg: 0xf000001" plus a
		// newline, and toString builds the same text.
		return (reason == 0 ? res :
			(res + ": 0x" + Integer.toHexString(reason) + "\n"));
	} 
	@Override
	public final String toString()
	{
		String res = super.getMessage();
		return  (reason == 0 ? res :
			(res + ": 0x" + Integer.toHexString(reason) + "\n"));
	} 
}
