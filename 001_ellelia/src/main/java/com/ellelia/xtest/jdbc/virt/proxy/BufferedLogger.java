/*
 * Collects timestamped log lines in a synchronized queue and writes them out in batches to an HTTP
 * log server, to stdout or stderr, or to a local file. init starts a daemon timer that calls flush
 * every PERIOD ms after an initial DELAY ms. For the stdout and stderr destinations, each queued
 * entry is flushed at once instead. flush is synchronized, so timer flushes and immediate flushes
 * never write at the same time.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.proxy.Assert;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BufferedLogger implements JDBCProxyDriverManagerConst {

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.S");

	private Timer timer;
	private List<String> queue;

	private String destination = "server";	

	// used if destination is file
	private String localLogFilePath = null;
	private File localLogFile = null;		

	private volatile String logServerUrl = null;
	
	private boolean _writeImmediately = false;
	
	private final Object logFileLock = new Object();

	/**
	 * Both values are in milliseconds and are read only when init schedules the timer.
	 */
	public static int DELAY = 5000, PERIOD = 5000;
	private static final String LOG_SERVER_URL_PATH = "/ServerLogger?type=log";

	private String _prefix;
	/**
	 * Limits the missing-URL message to one report until setLogServerUrl is called again.
	 */
	private boolean reportNoUrl = true;

	public BufferedLogger() {
		queue = Collections.synchronizedList(new LinkedList<String>());
	}

	public void init() {
		// Repeated calls keep the first timer, so only one Flusher ever runs per logger.
		if(timer != null) {
			return;
		}
		
		// A daemon timer does not keep the JVM alive at shutdown; entries still queued at that
		// point are not written.
		timer =  new Timer(true);
		timer.schedule(new Flusher(), DELAY, PERIOD);
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	public void setDestination(String dest) {
		if(dest == null) {
			return;
		}
		destination = dest.trim().toLowerCase();
		_writeImmediately = "stdout".equals(destination) || "stderr".equals(destination);
	}

	public String getDestination() {
		return destination;
	}

	public void setLogFilePath(String localFilePath) {
		localLogFilePath = localFilePath;
		// A null or blank path updates only the stored path string; localLogFile keeps any file
		// set earlier.
		if (localFilePath == null || localFilePath.trim().length() == 0) {
			return;
		}
		synchronized(logFileLock) {
			localLogFile = new File(localLogFilePath);
			if(!localLogFile.exists()) {
				try {
					localLogFile.createNewFile();
				} catch (IOException e) {
					Assert.assertMsg("Log file provided: " + localFilePath + " cannot be created. Please provide an alternate location that allows creation and write permissions.");
					Assert.catchReport(e);
				}
			}
			// The write check runs even when creation failed, so a failed creation is usually
			// followed by a second message.
			if ((null != localLogFile) && (! localLogFile.canWrite())) {
				Assert.assertMsg("Log file provided: " + localFilePath + " cannot be written to. Please provide an alternate location that allows write permissions");
			}
		}
	}

	public String getLogFilePath() {
		return localLogFilePath;
	}
	
	public void setLogServerUrl(String url) {
		reportNoUrl  = true;
		if (null == url) {
			this.logServerUrl = null;
		}
		else {
			// The fixed servlet path and query are appended to the base URL, so callers pass only
			// the server root.
			this.logServerUrl = url + LOG_SERVER_URL_PATH;
		}
	}

	public void queueError(String msg, Throwable t) {
		// Produces, for example, "12:03:04.5 - [p] ERROR: msg, <stack trace>", with the ", <stack
		// trace>" part left out when t is null.
		String entry = msg + (t == null ? "" : ", " + ProxyDriverManager.getStackTrace(t));

		String time = timeFormat.format(Calendar.getInstance().getTime());
		queue.add(time + " - " + (_prefix == null ? "" : "[" + _prefix + "] ") + "ERROR: " + entry);
		if (_writeImmediately) {
			flush();		
		}
	}
	
	/**
	 * Builds "[_prefix] args: prefix; trace". Each separator is added only when text precedes it;
	 * for example, args null, prefix "x" and trace "t" give "x; t".
	 */
	public void queueDebug(String prefix, String args, String trace) {
		StringBuffer entry = new StringBuffer();
		
		if (_prefix != null) {
			entry.append("[").append(_prefix).append("] ");
		}
		
		if (args != null) {
			entry.append(args);
		}
		
		if (prefix != null) {
			if (entry.length() > 0) {
				entry.append(": ");
			}
			entry.append(prefix);
		}
		
		if (trace != null) {
			if (entry.length() > 0) {
				entry.append("; ");
			}
			entry.append(trace);
		}

		String time = timeFormat.format(Calendar.getInstance().getTime());
		queue.add(time + " - " + entry);
		if (_writeImmediately) {
			flush();		
		}
	}

	public synchronized void flush() {
		if(queue.isEmpty()) {
			return;
		}

		if("server".equals(destination)) {
			// With no URL, the queue is left untouched, so entries keep building up until a URL is
			// set.
			if (logServerUrl == null) {
				if (reportNoUrl) {
					Assert.assertMsg("No virtualization server URL was set in order to enable remote logging, make sure to set the system property parasoft.virtualize.server.url");
				}
				reportNoUrl = false;
			} else {
				try {
					HttpSender.sendAndReceive(logServerUrl, queue, "text/plain");
				} catch (MalformedURLException e) {
					Assert.catchReport(e);
				} catch (IOException e) {
					Assert.catchReport(e);
				}
			}

		} else {
			PrintStream out;
			FileOutputStream fileOutputStream = null;
			out = System.out;
			// A file destination whose file is missing or unwritable falls back to System.out, as
			// does any unrecognised destination.
			boolean log2file = ("file".equals(destination) && localLogFile != null && localLogFile.exists() && localLogFile.canWrite()) ? true : false; 
			try {
				if("stderr".equals(destination)) {
					out = System.err;
				}
				
				else if (log2file) {
					try {
						synchronized(logFileLock) {
							// open an append only stream to the log file
							fileOutputStream = new FileOutputStream(localLogFile, true);
							out = new PrintStream(fileOutputStream);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						log2file = false;
					}
				}

				// Removes entries from the head one at a time instead of iterating, so entries
				// added by other threads during the loop are also written in this pass.
				String entry = queue.isEmpty() ? null : queue.remove(0);
				while(entry != null) {
					out.println(entry);
					entry = queue.isEmpty() ? null : queue.remove(0);
				}
			} finally {
				// Only file streams are closed; System.out and System.err must stay open.
				if(log2file) {
					// flush out anything remaining.
					if(out != null) {
						out.close();
					}
					
					if(fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							// nothing to do here
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the timer thread and relies on flush being synchronized with direct flushes.
	 */
	private class Flusher extends TimerTask {

		public Flusher() {
		}

		@Override
		public void run() {
			flush();
		}
	}
}
