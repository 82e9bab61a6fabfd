package com.ellelia.xtest.common.ui.testassist.analysis;

import java.text.MessageFormat;

/**
 * Builds HTML strings out of hints text, mixing text, source-code examples and links.
 */
public class HintsBuilder {

  /**
   * The builder is meant to be used once. Each build() call adds closing tags again, so calling it
   * twice gives broken markup.
   */
  private final StringBuilder _html = new StringBuilder();

  /**
   * Create builder. Initialized with HTML header.
   */
  public HintsBuilder() {
    _html.append( "<html>" );
    // The font style is applied to the whole tooltip body.
    _html.append( "<body style='font-family=\"Courier New\"'>" );
  }

  /**
   * Build HTML.
   * 
   * @return built HTML, ready to show in the tool-tip.
   */
  public String build() {
    _html.append( "</body>" );
    _html.append( "</html>" );
    return _html.toString();
  }

  /**
   * Add header to the document. Meant to go at the top.
   * 
   * @param title text to display
   * @return this builder
   */
  public HintsBuilder header( String title ) {
    _html.append( "<h1>" );
    // The title is added without HTML escaping, so any markup in it is rendered. The same holds
    // for subtitle, paragraph and example text.
    _html.append( title );
    _html.append( "</h1>" );
    return this;
  }

  /**
   * Add subtitle to the document, meant to be used within the text.
   * 
   * @param text text to display
   * @return this builder
   */
  public HintsBuilder subtitle( String text ) {
    _html.append( "<h4>" );
    _html.append( text );
    _html.append( "</h4>" );
    return this;
  }

  /**
   * Add paragraph.
   * 
   * @param text text to display
   * @return this builder
   */
  public HintsBuilder paragraph( String text ) {
    _html.append( "<p>" );
    _html.append( text );
    _html.append( "</p>" );
    return this;
  }

  /**
   * Add source-code example.
   * 
   * @param text text to display
   * @return this builder
   */
  public HintsBuilder example( String text ) {
    _html.append( "<p><b>Example:</b></p>" );
    // Text inside the pre element keeps its line breaks and indentation, so example code keeps its
    // layout.
    _html.append( "<pre><i>" );
    _html.append( text );
    _html.append( "</i></pre>" );
    return this;
  }

  /**
   * Add link to the document.
   * 
   * @param link URL to be inserted
   * @return this builder
   */
  public HintsBuilder source( String link ) {
    // Both placeholders take the same link, so the visible text matches the target. The href is
    // not quoted, so a link with spaces or quotes would break the tag.
    String text = MessageFormat.format( "<b>Source: </b><a href={0}>{0}</a>", link );
    _html.append( text );
    return this;
  }
}
