/*
 * Lets an object write itself as indented JSON to a Writer. writeStartObj opens a brace line that
 * ends in a newline, and writeEndObj closes on a fresh line with no trailing newline.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;

public interface IJSONWritable {
	/**
	 * Writing begins at nesting level 0.
	 */
	default void write(String indent, Writer writer) throws IOException {
		write(indent, writer, 0);
	}
	
	void write(String indent, Writer writer, int nestedLevel) throws IOException;
	
	default void writeStartObj(String indent, Writer writer) throws IOException {
		writer.write(indent + "{" + "\n");
	}
	
	default void writeEndObj(String indent, Writer writer) throws IOException {
		writer.write("\n" + indent + "}");
	}
}
