package com.ellelia.xtest.configuration.rules.doc;

/**
 * Header of a documentation section.
 */
public class SectionHeader {

  private final String _sHeader;

  public SectionHeader( String sHeader ) {
    // Stored as given and may be null.
    _sHeader = sHeader;
  }

  public String getHeader() {
    return _sHeader;
  }
}
