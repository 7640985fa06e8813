package jp.velrorio.android.stampdeco.exception;

/**
 * An API call that reached the server but failed; its code becomes the result's result code.
 */
public class StampDecoException extends Exception {
	private final String code;

	public StampDecoException(String message, String code) {
		super(message);
		this.code = code;
	}

	/**
	 * getErrorCode and getCode return the same code, null included if it was passed in.
	 */
	public String getErrorCode() {
		return code;
	}

	public String getCode() {
		return code;
	}
}
