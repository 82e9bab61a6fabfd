package com.ellelia.xtest.cpp.coverage.clog;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

/**
 * Represents an event.
 */
public class Event {
	
	private final int _id;
	private final int _pid;
	
	/**
	 * The constructor is package-private, so events are only created inside this package.
	 */
	Event(final int id, final int pid) {
		_id = id;
		_pid = pid;
	}
	
	/**
	 * Returns the id.
	 * 
	 * @return the id
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 * Returns the pid.
	 * 
	 * @return the pid
	 */
	public int getPid() {
		return _pid;
	}
	
	/**
	 * Writes the event representation to the provided Writer.
	 * 
	 * @param writer the Writer
	 * @throws IOException if an I/O error occurs
	 */
	public final void debugDump(final Writer writer) throws IOException {
		// Properties is a hashtable, so the order of fields in the dump is not fixed.
		final Properties fields = new Properties();
		debugGetFields(fields);
		writer.write(getClass().getSimpleName() + " ");
		writer.write(fields.toString());
	}
	
	/**
	 * Subclasses call super first and then add their own keys on top of ID and PID.
	 */
	protected void debugGetFields(final Properties fields) {
		fields.setProperty("ID", String.valueOf(_id));
		fields.setProperty("PID", String.valueOf(_pid));
	}
}
