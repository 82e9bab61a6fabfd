package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * Immutable pair of a source range and the text to put there; neither value is checked, so either
 * may be null.
 */
public class CommentSuppressionSourceChange {

   private ISourceRange _sr = null;
   private String _sText = null;

   /**
    * Creates source change according to given parameters
    * @param sr ISourceRange
    * @param sNewText String
    */
   public CommentSuppressionSourceChange( final ISourceRange sr, final String sNewText ) {
      // Stored as given, not copied, so callers share the same range object.
      _sr = sr;
      _sText = sNewText;
   }

   public ISourceRange getSourceRange() {
      return _sr;
   }

   public String getText() {
      return _sText;
   }

}
