package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Properties;

/**
 * Represents the logfile header. At the moment it contains only information
 * about target.
 * 
 *
 */
public class HeaderEvent extends Event {
  private final boolean _bIsBigEndian;
  
  /**
   * Package-private, so only code in this package reads the header and creates this event.
   */
  HeaderEvent(final int id, final int pid, boolean bIsBigEndian) {
    super(id, pid);
    _bIsBigEndian = bIsBigEndian;
  }
  
  @Override
  protected void debugGetFields(final Properties props) {
    super.debugGetFields(props);
    props.setProperty("BIG_ENDIAN", String.valueOf(_bIsBigEndian));
  }
}
