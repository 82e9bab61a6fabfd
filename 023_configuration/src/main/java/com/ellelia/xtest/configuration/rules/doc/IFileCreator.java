package com.ellelia.xtest.configuration.rules.doc;

import java.io.IOException;

/**
 * Writer of one rule documentation file.
 */
public interface IFileCreator {

  /**
   * Sets the title of the file; some creators only store it until closeFile.
   */
  public void writeHeader( String title );

  public void writeStrongBody( String text );

  public void writeNormalFontBody( String body );

  /**
   * Writes a documentation split into sections, each with an optional header.
   */
  public void writeNormalFontBody( Section[] sections );

  public void createInternalLink( String text, String name );

  public void newParagraph();

  /**
   * Finishes the file; nothing should be written afterwards.
   */
  public void closeFile() throws IOException;

  public IDocFormatProvider getFormatProvider();

}
