/*
 * Generic outcome wrapper holding a data payload, a Boolean success flag, an optional message and
 * a status implementing IBaseStatus.
 */
package org.welravio.common.rsp;

public class BaseResult<T, S extends IBaseStatus>{
	private T data;
	private Boolean result;
	private String msg;
	private S status;

	public BaseResult(T data, Boolean result) {
		this.data = data;
		this.result = result;
	}

	public BaseResult(T data, Boolean result, S status) {
		this.data = data;
		this.result = result;
		this.status = status;
	}

	public BaseResult() {
	}

	public BaseResult(Boolean result, S status) {
		this.result = result;
		this.status = status;
	}

	/**
	 * Failure result with data null, result false and the status set. None of the three factories
	 * ever sets msg.
	 */
	public static <T, S extends IBaseStatus> BaseResult<T, S> error(S baseStatus) {
		return new BaseResult(null, false, baseStatus);
	}

	/**
	 * Success without data or status. It returns the raw type, so callers lose the generic
	 * parameters.
	 */
	public static <T, S extends IBaseStatus> BaseResult ok() {
		return new BaseResult(null, true, null);
	}

	/**
	 * Success carrying data with a null status, which is what ConfigBinderHandler.bind returns.
	 */
	public static <T, S extends IBaseStatus> BaseResult<T, S> okData(T data) {
		return new BaseResult(data, true, null);
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Boolean getResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public S getStatus() {
		return status;
	}

	public void setStatus(S status) {
		this.status = status;
	}
}
