package com.ellelia.xtest.common.ui.xeditors;

/**
 * Hyperlink editor. Because Hyperlink is in fact a form of Label so it inherits from <code>IXLabel</code>.
 *
 */
public interface IXHyperlink extends IXLabel {

  /**
   * Adds a <code>IHyperlinkListener</code> listener to the hyperlink.
   * 
   * @param listener A hyperlink's listener.
   */
  void addHyperlinkListener( IHyperlinkListener listener );

  /**
   * Removes a <code>IHyperlinkListener</code> listener from hyperlink.
   * 
   * @param listener A hyperlink's listener.
   */
  void removeHyperlinkListener( IHyperlinkListener listener );

  /**
   * Hyperlink listener listens for events on hyperlink.
   */
  public interface IHyperlinkListener {

    /**
     * Method is invoked on hyper link selection.
     */
    void linkActivated();
  }

}
