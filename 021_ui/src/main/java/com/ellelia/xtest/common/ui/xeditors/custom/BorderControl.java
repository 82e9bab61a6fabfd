package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.ui.xeditors.Dimension;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;

/**
 * A thin line that separates controls: horizontal (across the whole width) or vertical.
 */
public class BorderControl {

  /**
   * Shared by all lines so that each container gets its own name: "border0", "border1" and so on.
   */
  private static int _counter = 0;

  private final boolean _bHorizontal;

  public BorderControl( boolean bHorizontal ) {
    _bHorizontal = bHorizontal;
  }

  public IXContainer createControl( IXEditorsFactory factory ) {
    IXContainer line = factory.createContainer( "border" + nextId(), null ); //$NON-NLS-1$
    line.setBorderVisible( true );
    line.setGrabHorizontalSpace( _bHorizontal );
    line.setGrabVerticalSpace( !_bHorizontal );
    // One unit thick: height 1 for a horizontal line, width 1 for a vertical one.
    line.setSizeHints( _bHorizontal ? new Dimension( -1, 1 ) : new Dimension( 1, -1 ) );
    return line;
  }

  private static synchronized int nextId() {
    // Post-increment, so the first id is 0.
    return _counter++;
  }
}
