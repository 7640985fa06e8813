package jp.velrorio.android.stampdeco.api;

/**
 * API通信のエラーコードを定義
 */
public class ErrorCodeAPI {
	/** API通信の接続に失敗*/
	public static String HTTP_CONNECTION_ERROR = "10000";
	
	/** APIのURLが不正*/
	public static String API_HTTP_STATUS_NOT_FOUND = "30001";
	
	/** APIのプロトコル通信が不正*/
	public static String API_HTTP_STATUS_ERROR = "30002";
	
	/** HTTPで不正な通信*/
	public static String API_HTTP_CONNECTION_ERROR = "30003";
	
	/** XMLのパースに失敗*/
	public static String API_XML_PULL_PARSER_ERROR = "30004";
	
	/** API通信にCOOKIEがセットされない*/
	public static String API_COOKIE_NOT_SET = "30000";
	
	/** データベースの通信に失敗*/
	public static String API_DB_CONNECTION_ERROR = "30101";
	
	/** 基本アクションの処理に失敗*/
	public static String API_GACTION_ERROR = "30301";
	
	/** パラメータが不正*/
	public static String API_PARAMETER_ERROR = "30201";
	
	/** その他エラー*/
	public static String API_OTHER_ERROR = "30901";
	
	
}
