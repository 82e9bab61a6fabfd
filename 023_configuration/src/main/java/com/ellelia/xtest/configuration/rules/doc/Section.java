package com.ellelia.xtest.configuration.rules.doc;

/**
 * Section of a rule documentation: an optional header and the description text.
 */
public class Section {

  private final SectionHeader _header;
  private final String _sDescription;

  public Section( SectionHeader header, String sDescription ) {
    _header = header;
    // A null description is stored as an empty string, so getDescription never returns null.
    _sDescription = sDescription != null ? sDescription : ""; //$NON-NLS-1$
  }

  /**
   * @return the header, <code>null</code> for a section without one
   */
  public SectionHeader getHeader() {
    return _header;
  }

  public String getDescription() {
    return _sDescription;
  }
}
