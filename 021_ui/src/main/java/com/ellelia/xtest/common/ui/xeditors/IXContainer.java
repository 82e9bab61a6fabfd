package com.ellelia.xtest.common.ui.xeditors;

/**
 * Implementation is a container which is able to hold controls. It could be as simple panel in
 * case of Swing UI or {@link org.eclipse.swt.widgets.Group} like in SWT.
 *
 */
public interface IXContainer extends IXBaseContainer {

  /**
   * Number of columns to layout controls when using {@link java.awt.GridBagLayout} or any other
   * kind of layout which can use this data.
   *
   * @param columns The number of columns in this container.
   */
  void setNumberOfColumns( int columns );

  /**
   * Adds a new control to this container. Container, depending on it's type can delegate controls
   * to it's parent, as to group content or tabs.
   * 
   * @param control Control which should be added to this container.
   */
  void add( IXControl control );

  /**
   * Removes a control from this container. If control is not present within this container
   * nothing is done.
   * 
   * @param control Control which should be removed from this container.
   */
  void remove( IXControl control );

  /**
   * Moves a control to other index.
   * 
   * @param control Control which will be moved within this container.
   * @param newIndex New index at which this control will be added.
   */
  void move( IXControl control, int newIndex );

  /**
   * Adds a new control to this container at given index.
   * 
   * @param control Control which should be added to this container.
   * @param index Position in container at which this control should be added.
   */
  void add( IXControl control, int index );

  /**
   * Adds a new control to this container and implicitly says if this control should be
   * attached to parent container.
   *
   * @param control Control which should be added to this container.
   * @param attachToParent <code>true</code> if this control should be attached to parent.
   */
  void add( IXControl control, boolean attachToParent );

  /**
   * Makes columns having equal width.
   *
   * @param equal If <code>true</code> all columns from this container will have the same width.
   */
  void setColumnsEqualWidth( boolean equal );

  /**
   * Sets layout options for this container.
   *
   * @param options {@link LayoutOptions} Options to layout.
   */
  void setLayoutOptions( LayoutOptions options );

  /**
   * Sets if the border is visible or invisible.
   *
   * @param borderVisible <code>true</code> if the border should be visible.
   */
  void setBorderVisible( boolean borderVisible );

  /**
   * Sets the suggested size for this editor from it's parent container. This can be taken into account and used as
   * editor's dimension hint.  
   *
   *@param size Preferred size.  
   */
  void setSizeHints( Dimension size );

}
