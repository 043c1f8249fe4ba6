package com.torverio.dalvenor;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the Itp programs.
 */
public class ItpUtil {

	/**
	 * Writes a log message to the log writer with a timestamp preceding it.
	 *
	 * @param logFileWriter
	 *        writer of the log file
	 * @param logMsg
	 *        log message to write
	 */
	public static void writeLog(PrintWriter logFileWriter, String logMsg) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		logFileWriter.println(dateFormatter.format(new Date()) + "  Itp: " + logMsg);
		logFileWriter.flush();
	}

	/**
	 * Decodes a value encrypted with the key word.
	 *
	 * @param value
	 *        encoded value
	 * @param keyWord
	 *        key word of the encryption
	 * @return
	 *        the decoded value, or null when it can not be decoded
	 */
	public static String decode(String value, String keyWord) {
		try {
			NPDBCrypt.initialize(keyWord);
			return NPDBCrypt.decrypt(value);
		} catch (Throwable e) {
			return null;
		}
	}
}
