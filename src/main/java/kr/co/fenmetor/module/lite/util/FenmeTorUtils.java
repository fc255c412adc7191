package kr.co.fenmetor.module.lite.util;

/**
 * 모듈 공통 유틸
 */
public class FenmeTorUtils {

	private static final String VERSION = "1.0.0";

	private static int seq = 0;

	/**
	 * 커넥터마다 다른 로그 구분자 (각 로그 라인의 머리)
	 */
	public static synchronized String getPID(){
		seq++;
		return "[" + Long.toString(System.currentTimeMillis(), 36) + "-" + seq + "] ";
	}

	/**
	 * 모듈 버전
	 */
	public static String getFenmeTorVersion(){
		return VERSION;
	}

} // end class
