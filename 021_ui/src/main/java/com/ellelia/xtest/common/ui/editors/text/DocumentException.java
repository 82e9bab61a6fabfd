package com.ellelia.xtest.common.ui.editors.text;

/**
 * An exception that occurs when using an <code>IDocument</code> object. Wraps
 * any internally thrown exceptions. 
 */
public class DocumentException extends Exception {

  /**
   * Explicit version so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new document exception.
   *
   * @param thr the actual thrown exception
   */
  public DocumentException( Throwable thr ) {
    super( thr );
  }

  public DocumentException( String sMsg ) {
    super(sMsg );
  }
}
