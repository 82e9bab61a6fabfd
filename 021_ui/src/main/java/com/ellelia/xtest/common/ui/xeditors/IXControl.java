package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.AccessibleDescription;

/**
 * Base interface for all controls.
 *
 */
public interface IXControl {

  /**
   * Gets ID of this control.
   *
   * @return The ID.
   */
  public String getId();

  /**
   * Gets the label text.
   *
   * @return Label text.
   */
  public String getLabelText();

  /**
   * Sets the label text for this control.
   *
   * @param sLabelText New label text.
   */
  public void setLabelText( String sLabelText );

  /**
   * Gets the tool tip text.
   *
   * @return Tool tip text.
   */
  public String getToolTipText();

  /**
   * Sets the tool tip text.
   *
   * @param sToolTipText New tool tip text.
   */
  public void setToolTipText( String sToolTipText );

  /**
   * Returns help context id.
   * @return help context id, or <code>null</code> if unspecified.
   */
  String getHelpContextId();

  /**
   * Sets help context id which will be used to register help to that control.
   * @param sContextId id to set, or <code>null</code> to clear previous value.
   */
  void setHelpContextId( String sContextId );

  /**
   * Sets the focus on this control or most outer control type.
   */
  public void setFocus();

  /**
   * Returns <code>true</code> if this control is enabled. This control is enabled
   * only when all parent controls of this control are enabled (including this control).
   *
   * @return <code>true</code> if this control is enabled.
   */
  public boolean isEnabled();

  /**
   * Marks this control as enabled or disabled depending on the given flag.
   * Note, that if any of the parent of this control is disabled, the change won't be visible
   * until it's enabled again.
   *
   * @param bNewEnabledState If <code>true</code> this control will be enabled.
   */
  public void setEnabled( boolean bNewEnabledState );

  /**
   * Sets accessible description for this control.
   * 
   * @param desc The description of accessible name string.
   */
  public void setAccessibleDescription( AccessibleDescription desc );

  /**
   * Gets the accessible description of this control.
   * 
   * @return The accessible description of this control.
   */
  public AccessibleDescription getAccessibleDescription();

  /**
   * Should space be grab horizontally? Use in layout.
   *
   * @param grabSpace Should be horizontal space grabbed?
   * @see java.awt.GridBagConstraints#weightx
   */
  public void setGrabHorizontalSpace( boolean grabSpace );

  /**
   * Can space be grab horizontally? Use in layout.
   * @return <code>true</code> if space can be horizontaly grabbed.
   * 
   * @see java.awt.GridBagConstraints#weightx
   */
  public boolean isGrabHorizontalSpace();

  /**
   * Should space be grab vertically? Use in layout.
   *
   * @param grabSpace Should be vertical space grabbed?
   * @see java.awt.GridBagConstraints#weighty
   */
  public void setGrabVerticalSpace( boolean grabSpace );

  /**
   * Can space be grab vertically? Use in layout.
   * @return <code>true</code> if space can be verticaly grabbed.
   * @see java.awt.GridBagConstraints#weighty
   */
  public boolean isGrabVerticalSpace();

  /**
   * Checks if control is visible.
   *
   * @return <code>true</code> if control is visible.
   */
  public boolean isVisible();

  /**
   * Sets control visibility.
   *
   * @param visible <code>true</code> sets visible.
   */
  public void setVisible( boolean visible );

  /**
   * Gets margin option set for this control.
   *
   * @return Margins of this control.
   * @see Margin
   */
  Margin getMargin();

  /**
   * Sets margin for this control.
   *
   * @param margin The margin parameters.
   * @see Margin
   */
  void setMargin( Margin margin );

  /**
   * Gets horizontal alignment of this control.
   *
   * @return Alignment value among {@link IXStyle#ALIGNMENT_BEGINNING}, {@link IXStyle#ALIGNMENT_CENTER}.
   * @see IXStyle
   */
  int getHorizontalAlignment();

  /**
   * Gets vertical alignment of this control.
   *
   * @return Alignment value among {@link IXStyle#ALIGNMENT_BEGINNING}, {@link IXStyle#ALIGNMENT_CENTER}.
   * @see IXStyle
   */
  int getVerticalAlignment();

  /**
   * Sets horizontal alignment of this control.
   * 
   * @param alignment Alignment among {@link IXStyle#ALIGNMENT_BEGINNING}, {@link IXStyle#ALIGNMENT_CENTER}.
   * @see IXStyle
   */
  void setHorizontalAlignment( int alignment );

  /**
   * Sets vertical alignment of this control.
   * 
   * @param alignment Alignment among {@link IXStyle#ALIGNMENT_BEGINNING}, {@link IXStyle#ALIGNMENT_CENTER}.
   * @see IXStyle
   */
  void setVerticalAlignment( int alignment );

  /**
   * Sets the background color of this component.
   * 
   * @param color The background color.
   */
  void setBackground( XColor color );
  
}
