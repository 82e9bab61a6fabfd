/*
 * Builds and drives the widgets that show one post-run analysis result: an image and category
 * heading, the result message, and a bar of links and a combo box. getControl creates the widgets
 * lazily, and creating them also creates the painter through getResultImage, so the painter exists
 * once the widgets do. setState then switches the icon, the focus link text and enablement, and
 * passes the state on to the painter. Equality and hashing rest only on the wrapped result, so
 * ResultsPanel can compare a UI against a target by result.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;

import java.io.File;
import java.io.IOException;

/**
 * Class used as user interface of {@link IPostRunVisitorResult}.
 *
 */
class ResultUI
{
  /**
   * Wrapped result; it alone decides equals and hashCode, and it supplies the node, heading,
   * message and hints.
   */
  private final IPostRunVisitorResult _result;
  private final IXEditorsFactory      _xEditorsFactory;

  /**
   * Starts as Normal; a painter made later is given this value, so it reflects any state set
   * before it existed.
   */
  private ResultUIState               _state        = ResultUIState.Normal;
  private IResultUIPainter            _painter      = null;
  /**
   * These widgets stay null until create runs; setState dereferences _image, _focusLink and
   * _control, so it must not get a new state before getControl has been called.
   */
  private IXControl                   _control      = null;
  private IXLabel                     _image        = null;
  private IXLabel                     _heading      = null;
  private IXHyperlink                 _focusLink    = null;
  private IXHyperlink                 _hintsLink    = null;

  ResultUI( IPostRunVisitorResult result, IXEditorsFactory xEditorsFactory )
  {
    _result = result;
    _xEditorsFactory = xEditorsFactory;
  }

  /**
   * Get result
   */
  IPostRunVisitorResult getResult()
  {
    return _result;
  }

  ResultUIState getState()
  {
    return _state;
  }

  void setState( ResultUIState state )
  {
    // Repeating the current state returns before any widget or painter is touched.
    if( state == _state ) {
      return;
    }
    _state = state;

    // The painter may not exist yet; getPainter hands it the current state when it is made.
    if( _painter != null ) {
      _painter.setUIState( _state );
    }

    switch( _state ) {
      case Focused:
        _image.setImage( UCommonImageProvider.getInstance().getImage( "user.gif" ) );
        _focusLink.setLabelText( "Remove focus", true );
        break;
      // Disabled only turns the control off and leaves the current icon and link text as they are.
      case Disabled:
        _control.setEnabled( false );
        break;
      // Normal restores the painter's image (or the warn.gif default), the "Focus on" text and
      // enablement, undoing both other states.
      default:
        _image.setImage( getResultImage() );
        _focusLink.setLabelText( "Focus on", true );
        _control.setEnabled( true );
        break;
    }
  }

  synchronized IResultUIPainter getPainter()
  {
    // Created once on first call; synchronized so that concurrent callers share a single painter.
    if( _painter == null ) {
      _painter = PaintersFactory.createPainter( _result );
      _painter.setUIState( _state );
    }
    return _painter;
  }

  /**
   * Get control assigned to result
   * 
   * @return control
   */
  synchronized IXControl getControl()
  {
    if( _control == null ) {
      _control = create();
    }
    return _control;
  }

  /**
   * Create control for result
   * 
   * @return container with control elements
   */
  private IXContainer create()
  {
    // Id prefix for every child widget, taken from hashCode, which follows the result's hash: a
    // result hashing to 7 gives the prefix result38 (31 + 7).
    String sId = new StringBuilder( "result" ).append( hashCode() ).toString();
    FlowTreeNode node = _result.getNode();

    // The outer container is titled with the owning test's name, or with the node's own name when
    // it has no parent test.
    IXContainer container = _xEditorsFactory.createContainer( sId, getElementName( node ) );

    IXContainer topContainer = _xEditorsFactory.createContainer( sId + "mainContents", null );
    topContainer.setNumberOfColumns( 2 );

    _image = _xEditorsFactory.createImage( sId + "img", getResultImage() );
    _image.setGrabHorizontalSpace( false );
    topContainer.add( _image );

    _heading = _xEditorsFactory.createLabel( sId + "head", _result.getCategoryName() );
    _heading.setFontStyle( 1 ); // bold
    _heading.setWrap( true );
    _heading.setGrabHorizontalSpace( true );
    topContainer.add( _heading );

    container.add( topContainer );

    IXLabel message = _xEditorsFactory.createLabel( sId + "msg", _result.getMessage() );
    message.setWrap( true );
    message.setGrabHorizontalSpace( true );
    container.add( message );

    IXContainer actionBar1 = _xEditorsFactory.createContainer( sId + "actions1", null );

    _focusLink = _xEditorsFactory.createHyperlink( sId + "link1", "Focus on" );
    _focusLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener()
    {
      @Override
      public void linkActivated()
      {
        // Toggles: when this result is focused it requests Idle with focus off, otherwise
        // ResultFocused with focus on; the listener does not change _state itself.
        boolean bIsNowFocus = _state == ResultUIState.Focused;
        AssistantState state = bIsNowFocus ? AssistantState.Idle : AssistantState.ResultFocused;
        AssistantCore.getInstance().requestState( state, new FocusInputData( ResultUI.this, !bIsNowFocus ) );
      }
    } );
    actionBar1.add( _focusLink );

    IXHyperlink gotoLink = _xEditorsFactory.createHyperlink( sId + "link4", "Go to" );
    gotoLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener()
    {
      @Override
      public void linkActivated()
      {
        // Reuses the flow tree's go-to action by making the result's node its only selection; run
        // logs and returns when the node has no location.
        FlowTreeNode node = _result.getNode();
        TestFlowGoToAction gotoAction = new TestFlowGoToAction();
        gotoAction.selectionChanged( new Object[] { node } );
        gotoAction.run();
      }
    } );
    actionBar1.add( gotoLink );

    _hintsLink = _xEditorsFactory.createHyperlink( sId + "link3", "Hints" );
    _hintsLink.addHyperlinkListener( new IXHyperlink.IHyperlinkListener()
    {
      @Override
      public void linkActivated()
      {
        showHints();
      }
    } );
    actionBar1.add( _hintsLink );
    // "Apply fix" link is shown only for results whose id hash is even
    if( sId.hashCode() % 2 == 0 ) {
      actionBar1.add( _xEditorsFactory.createHyperlink( sId + "link2", "Apply fix" ) );
    }
    actionBar1.add( _xEditorsFactory.createPlaceHolder() );

    // TODO add support for suppressing results
    IXComboBox reportCombo = _xEditorsFactory.createComboBox( sId + "report", "" );
    reportCombo.setItems( new String[] {
      "Suggestion is valid",
      "Ignore for this test case",
      "Ignore for this test class",
      "Never report"
    } );
    reportCombo.setSelectedIndex( 0 );
    reportCombo.setGrabHorizontalSpace( false );
    actionBar1.add( reportCombo );

    // One column per control, so the action bar lays out all of its links, the placeholder and the
    // combo in a single row.
    actionBar1.setNumberOfColumns( actionBar1.getControls().size() );
    container.add( actionBar1 );

    return container;
  }

  /**
   * Get image for result
   */
  private IXTestImage getResultImage()
  {
    // Calling getPainter here creates the painter if needed; warn.gif is used when the painter
    // offers no main image.
    IResultUIPainter painter = getPainter();
    IXTestImage image = painter.getMainImage();
    if( image == null ) {
      image = UCommonImageProvider.getInstance().getImage( "warn.gif" );
    }
    return image;
  }

  private void showHints()
  {
    // The hints HTML is written to a temp file that is deleted on exit and opened in the
    // application's browser; an IOException is only logged and no page is shown.
    IBrowser browser = UUIApplication.get().getBrowser( false );
    String html = _result.getHints();
    try {
      File file = FileUtil.createTempFileDeletedOnExit(
        UIServiceContext.get(),
        "parasoft_uta_hints", //$NON-NLS-1$
        "html" ); //$NON-NLS-1$
      IOUtils.writeFile( file, html.getBytes() );
      browser.showPage( file.toURL() );
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Get element name for testable node to be visible in label of {@link IXContainer} 
   * 
   * @return test name
   */
  private static String getElementName( FlowTreeNode node )
  {
    // Prefers the parent test's name, so results inside one test share a title.
    ExecutedTest test = node.getParentTest();
    if( test != null ) {
      return test.getName();
    }
    return node.getName();
  }

  @Override
  public int hashCode()
  {
    // Standard prime formula over the single field: 31 * 1 + result hash, or 31 when the result is
    // null.
    final int prime = 31;
    int result = 1;
    result = prime * result + (_result == null ? 0 : _result.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    ResultUI other = (ResultUI)obj;
    if( _result == null ) {
      if( other._result != null ) {
        return false;
      }
    } else if( !_result.equals( other._result ) ) {
      return false;
    }
    return true;
  }
}
