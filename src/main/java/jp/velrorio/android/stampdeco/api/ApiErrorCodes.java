package jp.velrorio.android.stampdeco.api;

/**
 * Error codes put in StampDecoException, and from there into StampCount's result code.
 */
public class ApiErrorCodes {
    public static String defaultErrorCode = "30001";
}
