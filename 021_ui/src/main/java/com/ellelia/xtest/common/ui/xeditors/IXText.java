package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.containers.TwoInt;
import com.ellelia.xtest.common.ui.IKeyListener;

/**
 * Single liner text field.
 *
 */
public interface IXText extends IXEditor {

  /**
   * Constant for validation triggered on key stroke. Keyboard strokes are notified
   * immediately to validator which verifies it and marks value accordingly.
   * 
   * @see IXText#setValidateStrategy(int)
   */
  final int VALIDATE_ON_KEY_STROKE = 0;

  /**
   * Constant for validation on focus lost. Validation is delayed and triggered when the control
   * loses focus, for example when user clicks on another control or activates another window.
   * 
   * @see IXText#setValidateStrategy(int)
   */
  final int VALIDATE_ON_FOCUS_LOST = 1;

  /**
   * Sets text value for this text field.
   * 
   * @param value Text to be set in this control.
   */
  public void setValue( String value );

  /**
   * Gets text value for this text field.
   * 
   * @return Text that is set in this control.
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
   * Make this text field a password.
   * 
   * @param isPasswordMode Should password mode on this control be enabled.
   */
  void setPasswordMode( boolean isPasswordMode );

  /**
   * Sets maximum width of text field using unit of width taken for each char in text ruler.
   *
   * @param columns Number of columns to show.
   */
  void setTextFieldMaxCharsWidth( int columns );

  /**
   * Sets maximum width of text field using unit of width taken for each char in text ruler. A
   * listener can be notified when the preferred width of this component has changed.
   *
   * @see #setTextFieldMaxCharsWidth(int)
   * @param columns Number of columns to show.
   * @param notifyOnPreferredSizeChange notify the preferred size change listener when the preferred width has
   * changed.
   * @see IPreferredSizeChangeListener
   */
  void setTextFieldMaxCharsWidth( int columns, boolean notifyOnPreferredSizeChange );

  /**
   * When set to false text field can not be effectively changed.
   * 
   * @param isEditable Sets if text field can be edited.
   */
  void setTextFieldEditable( boolean isEditable );

  /**
   * Checks whether the text editor text can currently be edited.
   * 
   * @return <code>true</code> if the text editor text can be edited or <code>false</code> otherwise.
   * 
   * @see #setTextFieldEditable(boolean)
   */
  boolean isTextFieldEditable();

  /**
   * Sets at which point in text input the user input is validated. It can be after every key
   * stroke or when focus is lost.
   * 
   * @param mode {@link IXText#VALIDATE_ON_KEY_STROKE} or {@link IXText#VALIDATE_ON_FOCUS_LOST}
   */
  void setValidateStrategy( int mode );

  /**
   * Adds focus listener for widget representing this text field.
   * 
   * @param listener Listener notified on focus changes.
   */
  void addFocusListener( IXFocusListener listener );

  /**
   * Removes focus listener for widget representing this text field.
   * 
   * @param listener Listener to remove.
   */
  void removeFocusListener( IXFocusListener listener );

  /**
   * Adds key listener for widget representing this text field.
   * 
   * @param listener Listener notified on key events.
   */
  void addKeyListener( IKeyListener listener );

  /**
   * Removes key listener for widget representing this text field.
   * 
   * @param listener Listener to remove.
   */
  void removeKeyListener( IKeyListener listener );
  
  /**
   * Sets the way the value in the control is stored into the preference store. 
   * If <code>true</code> value is trimmed (every trailing and leading space will be removed).
   * If <code>false</code> value is kept "as is".
   *
   * @param trim <code>true</code> cuts all leading and trailing space from value. 
   * <code>false</code> keeps value unchanged.
   */
  public void setTrimValue( boolean trim );
}
