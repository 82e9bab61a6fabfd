/*
 * Base coverage event holding an id and a process id, both fixed at construction.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

public class Event {
  private final int _id;
  private final int _pid;

  Event(int id, int pid) {
    _id = id;
    _pid = pid;
  }

  public int getId() {
    return _id;
  }

  public int getPid() {
    return _pid;
  }

  /**
   * Final, so every dump is the class name followed by the Properties filled by debugGetFields;
   * overrides call super there to keep ID and PID.
   */
  public final void debugDump(Writer writer) throws IOException {
    Properties fields = new Properties();
    debugGetFields(fields);
    writer.write(getClass().getName() + " ");
    writer.write(fields.toString());
  }

  protected void debugGetFields(Properties fields) {
    fields.setProperty("ID", String.valueOf(_id));
    fields.setProperty("PID", String.valueOf(_pid));
  }
}
