package kr.co.fenmetor.module.lite.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * FenmeTorHome 디렉토리의 설정 파일(fenmetor.properties)
 *  - FENMETOR_URL : PGWEB 서버 기본 URL
 *  - LOG_SEVERITY : 로그 레벨 (log4j 레벨명, 미설정시 INFO)
 */
public class FenmeTorProperties extends Properties {

	public FenmeTorProperties(String path) throws IOException {
		FileInputStream in = new FileInputStream(path + "/fenmetor.properties");
		try {
			load(in);
		} finally {
			in.close();
		}
	}  // end constructor

} // end class
