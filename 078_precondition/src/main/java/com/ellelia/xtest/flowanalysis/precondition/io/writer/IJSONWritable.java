/*
 * Lets objects write themselves as JSON fragments to a Writer; the two-argument write passes
 * element id 0 to the three-argument one, and the brace helpers frame an object at the given
 * indent.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.writer;

import java.io.IOException;
import java.io.Writer;

/**
 *
 * Interface use by all or mostly all objects of precondition framework
 *
 */
public interface IJSONWritable
{
  default public void write( String indent, Writer writer ) throws IOException {
    write(indent, writer, 0);
  }

  public void write( String indent, Writer writer, int arrayElementId ) throws IOException;

  default public void writeStartObj( String indent, Writer writer ) throws IOException { writer.write( indent + "{\n" ); }

  /**
   * The closing brace starts on a new line but gets no trailing newline, so callers add any comma
   * or line break after it.
   */
  default public void writeEndObj( String indent, Writer writer ) throws IOException { writer.write("\n" + indent + "}"); }
}
