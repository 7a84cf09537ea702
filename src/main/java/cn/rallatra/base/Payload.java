/*
 * Base result holder: an arbitrary value plus an integer code that starts at 0.
 */
package cn.rallatra.base;

public class Payload {
	private Object value;
	/**
	 * HttpConnector sets 1 on success and a negative value on failure, so 0 means the code has not
	 * been set.
	 */
	private int code = 0;

	private int spare = 0;

	public final void setValue(Object value) {
		this.value = value;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}

	public final Object getValue() {
		return value;
	}

}
