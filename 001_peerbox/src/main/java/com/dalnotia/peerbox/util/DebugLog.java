/*
 * Static debug logger that prints timestamped messages to the console. When file logging is on, it
 * also writes them to a file through the JSR-75 FileConnection API. init builds the instance once,
 * and its constructor opens or recreates the file and stream. log, close and dumpMemoryState share
 * those static fields. Nothing is printed or written unless printEnabled is true.
 */
package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.MobilBoom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class DebugLog {

    private static DebugLog instance;

    private static String logPath = "file:///e:/Boom/MobilBoom.log";
	private static FileConnection logFile = null;
	private static OutputStream logStream = null;
	/**
	 * Read when init first builds the instance and on every log call. Turning it on after init
	 * writes nothing to the file, because logStream stays null.
	 */
	public static boolean fileLoggingEnabled = false;
	/**
	 * When true, an existing log file is deleted and recreated. When false, output is appended to
	 * it.
	 */
	private static boolean overwriteLog = true;
	public static boolean printEnabled = false;
	private static boolean logStarted = true;

	private DebugLog() {

		if(fileLoggingEnabled) {
			try {
				logFile = (FileConnection) Connector.open(logPath);

				try {
					if (!logFile.exists()) {
						logFile.create();
					}
					else {
						try {
							if (overwriteLog) {
								logFile.delete();
								logFile.create();
							} else {
								try {
									logFile.setWritable(true);
									// Opening at the file size puts the write position at the end,
									// so earlier log content is kept.
									logStream = logFile.openOutputStream(logFile.fileSize());
								} catch (Exception ex) {
									// Each failure path nulls logFile. That skips the header and
									// makes close do nothing, and this log call reaches the
									// console only.
									logFile = null;
									log("!!!WARNING!!! Can't open OutputStream for file "+logPath
											+" Exception: "+ex);
									return;
								} // open

							} // overwrite
							System.gc();

						} catch (Exception ex) {
							logFile = null;
							log("!!!WARNING!!! Can't delete file "+logPath
									+" Exception: "+ex);
							return;
						}
					}
				}
				catch (Exception ex) {
					logFile = null;
					log("!!!WARNING!!! Can't create file " + logPath + " for Logging. Exception: " + ex);
					return;
				}

				// Reached without a stream after a fresh create or a delete-and-recreate; the
				// append branch has already opened one.
				if (logStream == null) {
					try {
						logFile.setWritable(true);
						logStream = logFile.openOutputStream();
					} catch (Exception ex) {
						logFile = null;
						log("!!!WARNING!!! Can't open OutputStream for file "+logPath
								+" Exception: "+ex);
						return;
					} // open
				}
			}
			catch (Exception ex) {
				logFile = null;
				log("!!!WARNING!!! Can't open fileConnector for Logging to file "+logPath
						+" . Exception: "+ex);
			}

			if (logFile != null) {
				writeLogHeader();
			}
		}
	}

	private static void writeLogHeader() {
		StringBuffer header = new StringBuffer();
		header.append("\n================= START LOGGIN of "
				+"MOBILBOOM APP ==================\n");
		header.append("Logging StartTime: "+timestamp()+"\n\n");

		try {
			logStream.write((header.toString()).getBytes());
		} catch (Exception ex) {
		}
	}

	/**
	 * Only the first call builds the instance and runs the file setup; later calls do nothing.
	 */
	public static void init(final MobilBoom mInstance) {
		if(instance == null) {
			instance = new DebugLog();
		}
	}

	public static void log(final String message) {
		if(!printEnabled)
			return;

        final Calendar now = Calendar.getInstance();
        final Date date = now.getTime();
        final String time = date.toString();
        System.out.println(time + ": " + message);

        if (fileLoggingEnabled) {
			try {
				if (logStream != null)
					logStream.write((time + " " + message + "\n").getBytes());
			}
			catch (IOException e) {
				System.out.println("Can't write to file");
			}
		}
	}

	private static String timestamp() {
		final StringBuffer timestamp = new StringBuffer();

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		timestamp.append(calendar.get(Calendar.HOUR)).append(".");
		timestamp.append(calendar.get(Calendar.MINUTE)).append(".");
		timestamp.append(calendar.get(Calendar.SECOND)).append(".");
		// Hours come from Calendar.HOUR, the 12-hour field, and the last part is the millisecond
		// remainder of epoch time. Parts are not zero-padded, giving values like 3.7.9.42.
		timestamp.append( calendar.getTime().getTime() % 1000 );// get milliseconds
		return timestamp.toString();
	}

	public static void close() {
		// Guarded on logFile, so it does nothing when setup failed or file logging was off.
		// Exceptions during flush or close are ignored.
		if (logFile != null) {
			try {
				logStream.flush();
				logStream.close();
				logFile.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds a report of heap totals and, for each file system root, its total, used and free
	 * sizes, with free computed as total minus used. It then logs and returns the report. Any
	 * exception while listing roots ends the root section early but keeps what was already
	 * appended.
	 */
	public static String dumpMemoryState() {
		StringBuffer dump = new StringBuffer("");
		dump.append("System Memory\n");
		dump.append("  Total Memory: ").append(CryptoUtil.formatSize(Runtime.getRuntime().totalMemory())).append(" \n");
		dump.append("  FreeMemory: ").append(CryptoUtil.formatSize(Runtime.getRuntime().freeMemory())).append(" \n");

		try {
			Enumeration items = FileSystemRegistry.listRoots();

			if(items.hasMoreElements()) {
				dump.append("\nRoots Size\n");
			}

			while (items.hasMoreElements()) {

				String item = (String) items.nextElement();

				dump.append("  Root: ").append(item).append("\n");

				FileConnection fc = (FileConnection) Connector.open("file:///"+ item);
		      	dump.append("    Total Size: ");

				dump.append(CryptoUtil.formatSize(fc.totalSize())).append(" \n");

		      	dump.append("    Used Size: ");

				dump.append(CryptoUtil.formatSize(fc.usedSize())).append(" \n");

				dump.append("    Free Size: ");

				dump.append(CryptoUtil.formatSize(fc.totalSize() - fc.usedSize())).append(" \n");

				dump.append("\n");
			}

		} catch (Exception ex) {
		}

		log("\n========= MemoryState  =========\n\n"+dump.toString()+"========= MemoryState  =========\n\n");

		return dump.toString();
	}

}
