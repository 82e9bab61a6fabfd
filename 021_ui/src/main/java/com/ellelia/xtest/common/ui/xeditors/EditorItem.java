package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * An item of a combo box, list or radio group: the id is what is stored, the label what is shown.
 */
public class EditorItem {

  private final String _sId;

  private final String _sLabel;

  private final IXTestImage _image;

  public EditorItem( String sId, String sLabel ) {
    this( sId, sLabel, null );
  }

  public EditorItem( String sId, String sLabel, IXTestImage image ) {
    _sId = sId;
    _sLabel = sLabel;
    _image = image;
  }

  public String getId() {
    return _sId;
  }

  public String getLabel() {
    return _sLabel;
  }

  /**
   * @return the image shown with the label, <code>null</code> if none
   */
  public IXTestImage getImage() {
    return _image;
  }

  /**
   * @return the ids of the items, in their order
   */
  public static String[] getIds( EditorItem[] aItems ) {
    // A null array or a null item throws NullPointerException.
    String[] asIds = new String[aItems.length];
    for( int i = 0; i < aItems.length; i++ ) {
      asIds[i] = aItems[i].getId();
    }
    return asIds;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof EditorItem) ) {
      return false;
    }
    EditorItem other = (EditorItem)obj;
    // The image is not compared, so items that differ only in image are equal. hashCode uses the
    // same two fields.
    return java.util.Objects.equals( _sId, other._sId ) && java.util.Objects.equals( _sLabel, other._sLabel );
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash( _sId, _sLabel );
  }

  @Override
  public String toString() {
    // Returns the label, so it is null when the label is null.
    return _sLabel;
  }
}
