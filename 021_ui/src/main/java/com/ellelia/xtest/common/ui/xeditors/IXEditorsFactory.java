package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.table.ITableViewer;
import com.ellelia.xtest.common.ui.tree.ITableTreeViewer;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Interface can be used to create all known control types.
 *
 */
public interface IXEditorsFactory {

  /**
   * Creates a plain simple container.
   *
   * @param id The id for this container.
   * @param labelText The label of this container. Depending on the implementation this may be
   * empty if no label is needed (like in container when using <code>Group</code>).
   * @return The container editor implementation.
   */
  public IXContainer createContainer( String id, String labelText );

  /**
   * Creates a check box.
   *
   * @param id The id that will be assigned to this check box.
   * @param labelText The label text of this check box.
   * @return Instance of check box control.
   */
  public IXCheckBox createCheckBox( String id, String labelText );

  /**
   * Creates a combo box.
   *
   * @param id The id that will be assigned to this combo box.
   * @param labelText The label text for this control.
   * @return Instance of combo box control.
   */
  public IXComboBox createComboBox( String id, String labelText );

  /**
   * Creates a list box.
   *
   * @param id The id that will be assigned to this list.
   * @return Instance of list control.
   */
  public IXList createList( String id );

  /**
   * Creates a text field.
   *
   * @param id The id that will be assigned to this text field.
   * @param labelText The text for this text field. If empty then no label is visible.
   * @return Instance of text field editor.
   */
  public IXText createText( String id, String labelText );

  /**
   * Creates text area.
   *
   * @param id The id that will be assigned to this text area.
   * @return Instance of text area editor.
   */
  public IXTextArea createTextArea( String id );

  /**
   * Creates a simple password field.
   *
   * @param id The id that will be assigned to this password field.
   * @param labelText The text for this editor.
   * @return Instance of password field editor.
   */
  public IXText createPassword( String id, String labelText );

  /**
   * Creates new button.
   *
   * @param id id of this button which can for example help identify this button in listeners.
   * @param label The label to display on button.
   * @return Instance of button control.
   */
  public IXButton createButton( String id, String label );
  
  /**
   * Creates a new button in the style of a toolbar button.
   * 
   * @param id id of this button which can for example help identify this button in listeners.
   * @param tooltip tool tip to display
   * @return the new button
   */
  public IXButton createToolBarStyledButton( String id, String tooltip );

  /**
   * Creates label with text.
   *
   * @param id id of this label which can for example help identify this label in listeners.
   * @param labelText The text to display on label.
   * @return Returns created editor instance.
   */
  public IXLabel createLabel( String id, String labelText );

  /**
   * Creates editor in style of link.
   *
   * @param id id of this control.
   * @param labelText The text to display on editor.
   * @return Returns created editor instance.
   */
  public IXHyperlink createHyperlink( String id, String labelText );

  /**
   * Creates a set of radio buttons.
   *
   * @param id Id name of this group.
   * @param items Items for this group.
   * @return Returns created editor instance.
   */
  public IXRadioGroup createRadioGroup( String id, EditorItem[] items );

  /**
   * Creates a tabbed container.
   *
   * @param id Id of this control.
   * @return Returns created editor instance.
   */
  public IXTabbedContainer createTabbedContainer( String id );

  /**
   * Creates a page book container.
   *
   * @param id Id of this control.
   * @return Returns created editor instance.
   */
  public IXPageBookContainer createPageBookContainer( String id );

  /**
   * Creates a table.
   *
   * @param id Id of this control.
   * @param tableViewer Table's viewer.
   * @return Returns created editor instance.
   */
  public IXTable createTable( String id, ITableViewer tableViewer );

  /**
   * Creates a tree.
   *
   * @param id Id of this control.
   * @return Returns created editor instance.
   */
  public IXTree<ITreeViewer> createTree( String id );

  /**
   * Creates a table tree.
   *
   * @param id Id of this control.
   * @return Returns created editor instance.
   */
  public IXTree<ITableTreeViewer> createTableTree( String id );

  /**
   * Creates an editor that will contain image element.
   *
   * @param id The id of this editor.
   * @param img The image to set.
   * @return Returns created editor instance.
   */
  public IXLabel createImage( String id, IXTestImage img );

  /**
   * Creates a scrollable container.
   * 
   * @return <code>IXScrollable</code> object.
   */
  public IXScrollable createScrollable();

  /**
   * Creates a place holder control which reserves space in a layout.
   *
   * @return Place holder control.
   */
  public IXControl createPlaceHolder();
}
