package com.ellelia.xtest.common.ui.dialogs;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Ordered, iterable set of answers offered by a question dialog, with the index of the one chosen
 * by default.
 */
public final class AnswersList implements Iterable<DialogAnswer> {

  private final DialogAnswer[] _answers;
  private int                  _defaultAnswerIdx = 0;

  /**
   * The given array is kept as passed, so later changes to it show through this list.
   */
  public AnswersList( DialogAnswer ... answers ) {
    _answers = answers;
  }

  public DialogAnswer[] getAnswers() {
    return _answers;
  }

  public String[] getAnswerTexts() {
    final DialogAnswer[] answers = getAnswers();
    final String[] result = new String[ answers.length ];
    for( int i = 0; i < answers.length; i++ ) {
      result[ i ] = answers[ i ].getText();
    }
    return result;
  }

  /**
   * Sets the index of the default answer, limited to the number of answers.
   */
  public void setDefaultAnswerIdx( int defaultAnswerIdx ) {
    // Only the upper end is limited, and to the length rather than the last index: with 2 answers,
    // 5 becomes 2; a negative value is stored as is.
    _defaultAnswerIdx = Math.min( defaultAnswerIdx, _answers.length );
  }

  /**
   * @see #setDefaultAnswerIdx(int)
   */
  public int getDefaultIndex() {
    return _defaultAnswerIdx;
  }

  /**
   * Out-of-range indexes, including a default index equal to the length, give null rather than an
   * exception.
   */
  public DialogAnswer get( int index ) {
    if( index < 0 ) {
      return null;
    }
    if( index >= _answers.length ) {
      return null;
    }

    return _answers[ index ];
  }

  /**
   * Creates the list containing two options "Yes" and "No" (in this order)
   */
  public static AnswersList createYesNo() {
    return new AnswersList( DialogAnswer.YES, DialogAnswer.NO );
  }

  /**
   * Creates the list containing three options "Yes", "No" and "Cancel" (in this order)
   */
  public static AnswersList createYesNoCancel() {
    return new AnswersList( DialogAnswer.YES, DialogAnswer.NO, DialogAnswer.CANCEL );
  }

  /**
   * Creates the list containing two options "OK" and "Cancel" (in this order)
   */
  public static AnswersList createOKCancel() {
    return new AnswersList( DialogAnswer.OK, DialogAnswer.CANCEL );
  }

  @Override
  public Iterator<DialogAnswer> iterator() {
    // The iterator is backed by the array, so it sees later changes to it, and removal throws
    // UnsupportedOperationException.
    return Arrays.asList( _answers ).iterator();
  }

}
