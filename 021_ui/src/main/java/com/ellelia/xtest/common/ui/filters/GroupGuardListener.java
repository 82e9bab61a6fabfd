/*
 * Keeps a group of checkboxes from ending up with none selected. On each property change event it
 * scans the shared list, and if no box holds true it sets the box that fired the event back to
 * true. setEnabled can switch this guard off.
 */
package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.Iterator;
import java.util.List;

public class GroupGuardListener implements IParasoftPropertyChangeListener
{
  // PUBLIC: ------------------------------------------------------------------

  public void setEnabled( boolean bEnabled )
  {
    _bEnabled = bEnabled;
  }

  // IParasoftPropertyChangeListener ...........................................

  @Override
  public void propertyChange( ParasoftPropertyChangeEvent event )
  {
    // While disabled, changes pass through unchecked, so every box in the group may be cleared.
    if( !_bEnabled ) {return;}

    // check if there is at least one filter enabled
    boolean bNoneEnabled = true;
    Iterator<IXCheckBox> iterator = _xEditorGroup.iterator();
    while( iterator.hasNext() ) {
      IXCheckBox booleanFieldEditor = iterator.next();

      // Stops at the first selected box, since one is enough.
      if( booleanFieldEditor.getValue() ) {
        bNoneEnabled = false;
        break;
      }

    }

    // Example: with boxes A and B where B is already false, unchecking A leaves none true, so A is
    // set back to true. The event source must be an IXCheckBox or the cast throws.
    if( bNoneEnabled ) {
      // select the checkbox which fired this event
      ((IXCheckBox)event.getSource()).setValue( true );
    }
  }

  public GroupGuardListener( List<IXCheckBox> xEditorGroup )
  {
    _xEditorGroup = xEditorGroup;
  }

  // VARIABLES: ---------------------------------------------------------------

  private List<IXCheckBox> _xEditorGroup = null;
  private boolean _bEnabled = true; // flags whether the component is enabled
}
