/*
 * Static helpers that print messages to a replaceable stream, which is System.err by default.
 */
package com.ellelia.virtualize.config.proxy;

import java.io.PrintStream;

public class Assert {

	private static PrintStream STREAM = System.err;
	
	/**
	 * Passing null silences the message methods, because each one checks the stream before
	 * printing.
	 */
	public static void setPrintStream(PrintStream stream){
		STREAM = stream;
	}
	
	public static void assertTrace(String msg){
		if(STREAM!=null)
			STREAM.println(msg);
	}
	public static void assertTraceFull(String msg){
		if(STREAM!=null)
			STREAM.println(msg);
	}
	
	public static void assertMsg(String msg){
		if(STREAM!=null)
			STREAM.println(msg);
		
	}

	public static void catchReport(Throwable thr){
		if(STREAM!=null)
			thr.printStackTrace(System.err);
		
	}
}
