package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;

/**
 * Descriptor without source location grouping other descriptors under a label, for example the
 * name of a named path or an ellipsis for omitted elements.
 */
public class FAAuxiliarySourcelessElementDescriptor extends FAViolationElementDescriptor {

  private static final long serialVersionUID = 1L;

  /**
   * Descriptor standing for omitted elements.
   */
  public static final FAAuxiliarySourcelessElementDescriptor ELLIPSIS = new FAAuxiliarySourcelessElementDescriptor( "..." ); //$NON-NLS-1$

  private final String _sLabel;

  /**
   * @param sLabel text shown for the descriptor
   * @param bImportant <code>true</code> when the descriptor is shown as important
   */
  public FAAuxiliarySourcelessElementDescriptor( String sLabel, boolean bImportant ) {
    // There is no source location and no control flow element. The kind is 'N' with no throwing
    // method or thrown types, and the comment list is empty rather than null, so dumpers can
    // iterate it.
    super( null, new com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType( bImportant, null, null, 'N' ), new ViolationPathElementCommentList() );
    _sLabel = sLabel;
  }

  public FAAuxiliarySourcelessElementDescriptor( String sLabel ) {
    this( sLabel, false );
  }

  /**
   * The label stands in for the element text, which is never set here.
   */
  @Override
  public String getElementDescription() {
    return _sLabel;
  }

  /**
   * The label alone is returned, without a location, because this descriptor has none.
   */
  @Override
  public String getPresentationElementDescription() {
    return _sLabel;
  }
}
