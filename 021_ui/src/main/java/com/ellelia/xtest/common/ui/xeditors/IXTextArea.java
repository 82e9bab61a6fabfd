package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.containers.TwoInt;

/**
 * Text area control. Can show text which is multi-line.
 *
 */
public interface IXTextArea extends IXEditor {

  /**
   * Sets value for the text area control.
   *
   * @param value Value to set.
   */
  public void setValue( String value );

  /**
   * Gets value of text area control.
   *
   * @return Value which is displayed in this control.
   */
  public String getValue();

  /**
   * Gets selection range denoting selection begin and end in number of characters from beginning
   * of this text. Selection with zero length indicates the caret location.
   * 
   * @return Selection range which the begin is in range from zero to selection end range. Selection
   * end is in range from selection begin to text length (inclusive).
   */
  public TwoInt getSelection();

  /**
   * Sets caret into a position within this text field. Position is number of character from beginning of
   * the text.
   * 
   * @param position Position at which the caret should be located.
   */
  public void setCaretPosition( int position );

  /**
   * Sets editable flag on this control.
   *
   * @param editable <code>true</code> if text in this text field should be editable by user.
   */
  public void setEditable( boolean editable );
  
  /**
   * Checks whether this multi-line text can currently be edited.
   * 
   * @return <code>true</code> if this multi-line text can be edited.
   * 
   * @see #setEditable(boolean)
   */
  public boolean isEditable();

  /**
   * Sets the default number of lines that is shown in this multi-line text.
   *
   * @param lines Number of lines to show.
   */
  public void setDefaultHeight( int lines );
  
  /**
   * Sets the default number of columns that is shown in this multi-line text.
   *
   * @param lines Number of columns to show.
   */
  public void setDefaultWidth( int lines );
}
