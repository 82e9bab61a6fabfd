package com.ellelia.xtest.common.api.ai.recommendations;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * Extracts the code around a source range (e.g. the body of the enclosing method).
 */
public interface ICodeExtractor
{
  /**
   * @param sFilePath path of the source file
   * @param sourceRange range in the file
   * @param iMaxSize maximal size of the code
   * @return the code, may be <code>null</code>
   * @throws ExtractException when the file cannot be read or parsed
   */
  String extractCode( String sFilePath, ISourceRange sourceRange, int iMaxSize ) throws ExtractException;

  /**
   * Thrown when the code cannot be extracted.
   */
  class ExtractException extends Exception
  {
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception nested in the interface, so every extractCode caller must catch
     * or declare it.
     */
    public ExtractException( String sMessage )
    {
      super( sMessage );
    }

    /**
     * Use this form to keep the read or parse failure as the cause.
     */
    public ExtractException( String sMessage, Throwable cause )
    {
      super( sMessage, cause );
    }
  }
}
