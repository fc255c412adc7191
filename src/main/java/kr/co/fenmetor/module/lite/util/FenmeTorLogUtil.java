/*
 * Hands out log4j loggers that write to name.log in a given log directory and roll to a new file
 * each day. One shared instance serves callers, and getLogger is synchronized on it so the
 * appender check and add run as one step. The appender is named by the file's absolute path, so
 * repeated calls for the same name and directory attach it only once.
 */
package kr.co.fenmetor.module.lite.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 로그 객체 생성 (로그홈 디렉토리의 파일에 일자별로 기록)
 */
public class FenmeTorLogUtil {

	private static final FenmeTorLogUtil instance = new FenmeTorLogUtil();

	public static FenmeTorLogUtil getInstance(){
		return instance;
	}

	/**
	 * 이름별 로그 객체. 파일 appender는 로그 파일마다 한번만 추가
	 */
	public synchronized Logger getLogger(String name, String logHome, String severity) throws IOException {

		Logger logger = Logger.getLogger(name);
		String file = new File(logHome, name + ".log").getAbsolutePath();

		if(logger.getAppender(file) == null){
			DailyRollingFileAppender appender = new DailyRollingFileAppender(
					new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n"), file, "'.'yyyy-MM-dd");
			appender.setName(file);
			logger.addAppender(appender);
		}
		// The level is set again on every call; a null or unknown severity falls back to INFO.
		logger.setLevel(Level.toLevel(severity, Level.INFO));

		return logger;
	}

} // end class
