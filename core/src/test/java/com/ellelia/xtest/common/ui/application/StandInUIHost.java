package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.containers.TwoInt;
import com.ellelia.xtest.common.preferences.AbstractPreferenceStoreFactory;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.IColorRegistry;
import com.ellelia.xtest.common.ui.IKeyListener;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.IShell;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.DialogToggle;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXDirectoryDialog;
import com.ellelia.xtest.common.ui.dialogs.IXFileDialog;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.common.ui.dialogs.IXTextInputDialog;
import com.ellelia.xtest.common.ui.editors.text.ITextEditorsManager;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.preferences.IPreferenceDialogUI;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.resource.ResourceListenerProxy;
import com.ellelia.xtest.common.ui.table.ITableViewer;
import com.ellelia.xtest.common.ui.tree.ITableTreeViewer;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.wizards.IWizardUI;
import com.ellelia.xtest.common.ui.xeditors.AbstractXContainer;
import com.ellelia.xtest.common.ui.xeditors.AbstractXControl;
import com.ellelia.xtest.common.ui.xeditors.AbstractXEditor;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXFocusListener;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXList;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.common.ui.xeditors.IXScrollable;
import com.ellelia.xtest.common.ui.xeditors.IXTabbedContainer;
import com.ellelia.xtest.common.ui.xeditors.IXTable;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.IXTextArea;
import com.ellelia.xtest.common.ui.xeditors.IXTree;
import com.ellelia.xtest.common.ui.xeditors.page.IPageUIEventsListener;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.resource.api.IWorkspace;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example host for the user interface library: a plain stand-in for the IDE that would load it.
 * Its widgets keep their state in memory (no window), its UI thread is the caller's thread, its
 * dialogs record what they show (dialog frames also print it). Enough to open a preference page,
 * type into it, apply it and read what the page shows.
 */
public class StandInUIHost implements IUIApplication {

  private final File _storageDir;

  private final AppStoreFactory _storeFactory;

  private final Factory _editorsFactory = new Factory();

  private final Dialogs _dialogsFactory = new Dialogs();

  public StandInUIHost( File storageDir ) {
    _storageDir = storageDir;
    _storeFactory = new AppStoreFactory( storageDir );
  }

  /** Messages shown by the message dialogs, in order. */
  public List<String> getShownMessages() {
    // Returns the live list, not a copy, so messages shown later appear in it. Dialog frames and
    // openPreferences also add to it.
    return _dialogsFactory._shown;
  }

  // ---------------------------------------------------------------- application

  @Override
  public void runInUIThread( boolean bSync, Runnable runnable ) {
    // bSync is ignored. The runnable always runs at once on the caller's thread, so sync and async
    // calls both finish before this returns.
    runnable.run();
  }

  @Override
  public IXEditorsFactory getXEditorsFactory() {
    return _editorsFactory;
  }

  @Override
  public IXDialogsFactory getXDialogsFactory() {
    return _dialogsFactory;
  }

  @Override
  public IPreferenceUIFactory getPreferenceUIFactory() {
    // A new factory on each call. Both dialog kinds are a DialogUI, which records into this host's
    // list.
    return new IPreferenceUIFactory() {

      @Override
      public IDialogUI createDialogUI() {
        return new DialogUI();
      }

      @Override
      public IDialogUIWithProgress createDialogUIWithProgress() {
        return new DialogUI();
      }

      @Override
      public IWizardUI createWizardUI() {
        return null;
      }
    };
  }

  @Override
  public IBrowser getBrowser( boolean bExternal ) {
    return null;
  }

  @Override
  public void openPreferences( String sPageId, Object data ) {
    // Recorded in the same list as the dialog messages, e.g. "open preferences <page id>", so
    // tests can check that preferences were opened.
    _dialogsFactory._shown.add( "open preferences " + sPageId );
  }

  @Override
  public ITextEditorsManager getTextEditorsManager() {
    return null;
  }

  @Override
  public IJobManager getJobManager() {
    return null;
  }

  @Override
  public IColorRegistry getColorRegistry() {
    return null;
  }

  @Override
  public IWorkspace getWorkspace() {
    return null;
  }

  @Override
  public ResourceListenerProxy getListener() {
    return null;
  }

  @Override
  public File getLocalStorageDir() {
    return _storageDir;
  }

  @Override
  public IAppPreferenceStoreFactory getPreferenceStoreFactory() {
    return _storeFactory;
  }

  @Override
  public boolean isCommandLineMode() {
    return false;
  }

  @Override
  public String getId() {
    return "standin";
  }

  @Override
  public Integer[] getVersion() {
    return new Integer[] { 1, 0 };
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void postShutdown() {
  }

  /** Keeps the application's preferences in global.properties of the storage directory. */
  private static final class AppStoreFactory extends AbstractPreferenceStoreFactory implements IAppPreferenceStoreFactory {

    private final File _dir;

    private IParasoftPreferenceStore _store = null;

    AppStoreFactory( File dir ) {
      _dir = dir;
    }

    @Override
    public synchronized IParasoftPreferenceStore getAppPreferenceStore() {
      // Created on first use and then reused. The method is synchronized, so concurrent first
      // calls get the same store.
      if( _store == null ) {
        _store = getAppPreferenceStore( _dir );
      }
      return _store;
    }
  }

  // ---------------------------------------------------------------- page frame

  /**
   * The frame of a preference page: records the controls and what the page displays.
   */
  public static class PageUI implements IPreferencePageUI {

    public final List<IXControl> controls = new ArrayList<IXControl>();

    /**
     * These fields are public so tests can read what the page displayed.
     */
    public String error = null;

    public String message = null;

    public boolean valid = true;

    /**
     * Stays null until setUIEventsListener is called. pressApply before that throws
     * NullPointerException.
     */
    private IPageUIEventsListener _listener = null;

    @Override
    public void initialize( XControlsPage page ) {
    }

    @Override
    public void setUIEventsListener( IPageUIEventsListener listener ) {
      _listener = listener;
    }

    /** The user presses Apply. */
    public void pressApply() {
      _listener.applyIsPressed();
    }

    @Override
    public void addControl( IXControl control ) {
      controls.add( control );
    }

    @Override
    public void removeControl( IXControl control ) {
      // Removes the first control equal to the argument; removing one that is not there does
      // nothing.
      controls.remove( control );
    }

    @Override
    public void displayError( String sMessage ) {
      error = sMessage;
    }

    @Override
    public void displayMessage( String sMessage ) {
      message = sMessage;
    }

    @Override
    public void clearMessage() {
      message = null;
    }

    @Override
    public void clearErrorMessage() {
      error = null;
    }

    @Override
    public void updateValidState( boolean bValid ) {
      valid = bValid;
    }

    @Override
    public boolean isDisposed() {
      return false;
    }

    @Override
    public void setOkButtonEnable( boolean bEnable ) {
    }

    @Override
    public void setCancelButtonEnable( boolean bEnable ) {
    }

    @Override
    public void setApplyButtonEnable( boolean bEnable ) {
    }

    @Override
    public void setRestoreDefaultsButtonEnable( boolean bEnable ) {
    }

    @Override
    public IPreferenceDialogUI getPreferenceDialogUI() {
      return null;
    }

    /** @return the control of the id, searched through the containers */
    public IXControl find( String sId ) {
      return find( controls, sId );
    }

    /**
     * Depth first. A container's own id is checked before its children, and the first match wins.
     * sId must not be null.
     */
    private static IXControl find( Iterable<? extends IXControl> controls, String sId ) {
      for( IXControl control : controls ) {
        if( sId.equals( control.getId() ) ) {
          return control;
        }
        if( control instanceof IXContainer ) {
          IXControl found = find( ((IXContainer)control).getControls(), sId );
          if( found != null ) {
            return found;
          }
        }
      }
      return null;
    }
  }

  /**
   * The frame of a dialog: builds the page's controls, runs its work on the caller's thread and,
   * once the OK button is enabled, shows it: its title and label texts are printed and recorded.
   */
  public class DialogUI extends PageUI implements IDialogUIWithProgress {

    /**
     * Set by initialize. create() before initialize throws NullPointerException.
     */
    private XControlsPage _page = null;

    private String _sTitle = null;

    private boolean _bOkEnabled = true;

    private boolean _bDisposed = false;

    @Override
    public void initialize( XControlsPage page ) {
      _page = page;
    }

    @Override
    public void create() {
      // Controls are added before the page's initialize runs.
      _page.addAllControls();
      _page.initialize();
    }

    @Override
    public void run( IRunnableWithProgress runnable ) throws InvocationTargetException, InterruptedException {
      // Runs synchronously on the caller's thread, with a monitor that reports nothing.
      runnable.run( EmptyProgressMonitor.getInstance() );
    }

    @Override
    public synchronized void setOkButtonEnable( boolean bEnable ) {
      _bOkEnabled = bEnable;
      // Wakes open(), which waits on this same dialog while OK is disabled.
      notifyAll();
    }

    /** Waits until OK may be pressed, shows the dialog and presses OK. */
    @Override
    public synchronized boolean open() {
      try {
        // A loop rather than a single wait, so a wakeup while OK is still disabled keeps waiting.
        // wait releases the lock, which lets another thread call setOkButtonEnable.
        while( !_bOkEnabled ) {
          wait();
        }
      } catch( InterruptedException e ) {
        // Restores the interrupt flag and returns false, meaning not confirmed. Nothing is
        // recorded.
        Thread.currentThread().interrupt();
        return false;
      }
      // A missing title prints as "null". For example, title "Info" with labels "A" and "B" gives
      // "Info: A B".
      StringBuilder text = new StringBuilder( String.valueOf( _sTitle ) ).append( ':' );
      for( IXControl control : controls ) {
        // Only Label controls contribute: labels, hyperlinks, images and placeholders. Text fields
        // and check boxes are left out.
        if( control instanceof Label ) {
          text.append( ' ' ).append( control.getLabelText() );
        }
      }
      _dialogsFactory._shown.add( text.toString() );
      System.out.println( text );
      // Always confirms, as if OK was pressed.
      return true;
    }

    @Override
    public void setTitle( String title ) {
      _sTitle = title;
    }

    @Override
    public void dispose() {
      _bDisposed = true;
    }

    @Override
    public boolean isDisposed() {
      // Reflects dispose(), whereas a plain PageUI always reports false.
      return _bDisposed;
    }

    @Override
    public void setModal( boolean bModal ) {
    }

    @Override
    public void setInitialSize( int nWidth, int nHeight ) {
    }

    @Override
    public void setIcon( IXTestImage image ) {
    }

    @Override
    public void setNotEditable() {
    }

    @Override
    public void setOkButtonVisible( boolean bVisible ) {
    }

    @Override
    public void setCancelButtonVisible( boolean bVisible ) {
    }

    @Override
    public void setOkButtonLabel( String sLabel ) {
    }

    @Override
    public void setCancelButtonLabel( String sLabel ) {
    }

    @Override
    public void setMessagesVisible( boolean bVisible ) {
    }

    @Override
    public void showMessagesAtTheBottom( boolean bBottom ) {
    }

    @Override
    public void setCreateMessageLabel( boolean bCreate ) {
    }
  }

  // ---------------------------------------------------------------- widgets

  /** A text field; {@link #type(String)} is the user typing. */
  public static class Text extends AbstractXEditor implements IXText {

    /**
     * Starts as "", never null, so getValue and isDefaultValue need no null check.
     */
    private String _sValue = "";

    private boolean _bTrim = false;

    Text( String sId, String sLabel ) {
      super( sId, sLabel );
    }

    /** The user types the value. */
    public void type( String sValue ) {
      String sOld = _sValue;
      // Goes through setValue, so trimming applies. The event carries the old value and the value
      // as stored, possibly trimmed.
      setValue( sValue );
      firePropertyChangeEvent( new ParasoftPropertyChangeEvent( ParasoftPropertyChangeEvent.CHANGE, this, getId(), sOld, _sValue ) );
    }

    @Override
    public void setValue( String value ) {
      // null is stored as "". Trimming applies only once setTrimValue(true) has been called; a
      // value stored earlier is not trimmed again.
      _sValue = value == null ? "" : (_bTrim ? value.trim() : value);
    }

    @Override
    public String getValue() {
      return _sValue;
    }

    /**
     * Same as getValue.
     */
    @Override
    public Object getData() {
      return _sValue;
    }

    @Override
    protected void doLoad() {
      setValue( getPreferenceStore().getString( getId() ) );
    }

    @Override
    protected void doLoadDefault() {
      setValue( getPreferenceStore().getDefaultString( getId() ) );
    }

    @Override
    protected void doStore() {
      getPreferenceStore().setValue( getId(), _sValue );
    }

    @Override
    public boolean isDefaultValue() {
      return _sValue.equals( getPreferenceStore().getDefaultString( getId() ) );
    }

    @Override
    public void refreshValidState() {
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void setTrimValue( boolean trim ) {
      _bTrim = trim;
    }

    @Override
    public TwoInt getSelection() {
      return null;
    }

    @Override
    public void setCaretPosition( int position ) {
    }

    @Override
    public void setPasswordMode( boolean isPasswordMode ) {
    }

    @Override
    public void setTextFieldMaxCharsWidth( int columns ) {
    }

    @Override
    public void setTextFieldMaxCharsWidth( int columns, boolean notifyOnPreferredSizeChange ) {
    }

    @Override
    public void setTextFieldEditable( boolean isEditable ) {
    }

    @Override
    public boolean isTextFieldEditable() {
      return true;
    }

    @Override
    public void setValidateStrategy( int mode ) {
    }

    @Override
    public void addFocusListener( IXFocusListener listener ) {
    }

    @Override
    public void removeFocusListener( IXFocusListener listener ) {
    }

    @Override
    public void addKeyListener( IKeyListener listener ) {
    }

    @Override
    public void removeKeyListener( IKeyListener listener ) {
    }
  }

  /** A check box. */
  public static class CheckBox extends AbstractXEditor implements IXCheckBox {

    private boolean _bValue = false;

    CheckBox( String sId, String sLabel ) {
      super( sId, sLabel );
    }

    @Override
    public void setValue( boolean isChecked ) {
      // Unlike Text.type, this fires no change event.
      _bValue = isChecked;
    }

    @Override
    public boolean getValue() {
      return _bValue;
    }

    @Override
    public Object getData() {
      return Boolean.valueOf( _bValue );
    }

    @Override
    protected void doLoad() {
      _bValue = getPreferenceStore().getBoolean( getId() );
    }

    @Override
    protected void doLoadDefault() {
      _bValue = getPreferenceStore().getDefaultBoolean( getId() );
    }

    @Override
    protected void doStore() {
      getPreferenceStore().setValue( getId(), _bValue );
    }

    @Override
    public boolean isDefaultValue() {
      return _bValue == getPreferenceStore().getDefaultBoolean( getId() );
    }

    @Override
    public void refreshValidState() {
    }

    @Override
    public void setFocus() {
    }
  }

  /** A group of controls. */
  public static class Container extends AbstractXContainer {

    Container( String sId, String sLabel ) {
      super( sId, sLabel );
    }

    @Override
    public void setNumberOfColumns( int columns ) {
    }

    /**
     * Removes, then inserts, so newIndex counts positions after the removal. For example, [a, b,
     * c] with move(a, 2) becomes [b, c, a].
     */
    @Override
    public void move( IXControl control, int newIndex ) {
      _controls.remove( control );
      _controls.add( newIndex, control );
    }

    @Override
    public void setColumnsEqualWidth( boolean equal ) {
    }

    @Override
    public void setBorderVisible( boolean borderVisible ) {
    }

    @Override
    public void preferredSizeChanged( IXControl editor ) {
    }

    @Override
    public boolean isDefaultValue() {
      // A container holds no value of its own, so it is always at its default.
      return true;
    }

    @Override
    public void refreshValidState() {
    }

    @Override
    public void setFocus() {
    }
  }

  /** A label, also used as hyperlink. */
  public static class Label extends AbstractXControl implements IXHyperlink {

    private final List<IHyperlinkListener> _links = new ArrayList<IHyperlinkListener>();

    Label( String sId, String sLabel ) {
      super( sId, sLabel );
    }

    /** The user clicks the link. */
    public void click() {
      // Listeners run in the order they were added.
      for( IHyperlinkListener listener : _links ) {
        listener.linkActivated();
      }
    }

    @Override
    public void addHyperlinkListener( IHyperlinkListener listener ) {
      _links.add( listener );
    }

    @Override
    public void removeHyperlinkListener( IHyperlinkListener listener ) {
      _links.remove( listener );
    }

    @Override
    public void setLabelText( String labelText, boolean trimLongName ) {
      // trimLongName is ignored; the full text is kept.
      setLabelText( labelText );
    }

    @Override
    public void setWrap( boolean wrap ) {
    }

    @Override
    public void setImage( IXTestImage image ) {
    }

    @Override
    public void setForeground( XColor color ) {
    }

    @Override
    public void setFontStyle( int fontStyle ) {
    }

    @Override
    public void setFontSize( int fontSize ) {
    }

    @Override
    public void addMouseListener( IMouseListener listener ) {
    }

    @Override
    public void removeMouseListener( IMouseListener listener ) {
    }

    @Override
    public void setFocus() {
    }
  }

  /** A button; {@link #press()} is the user pressing it. */
  public static class Button extends AbstractXControl implements IXButton {

    private final List<IXButtonListener> _listeners = new ArrayList<IXButtonListener>();

    Button( String sId, String sLabel ) {
      super( sId, sLabel );
    }

    public void press() {
      // Each registered listener is told once per press, in the order added.
      for( IXButtonListener listener : _listeners ) {
        listener.changePressed();
      }
    }

    @Override
    public void registerButtonListener( IXButtonListener listener ) {
      _listeners.add( listener );
    }

    @Override
    public void setImage( IXTestImage img ) {
    }

    @Override
    public void setFocus() {
    }
  }

  private static final class Factory implements IXEditorsFactory {

    @Override
    public IXContainer createContainer( String id, String labelText ) {
      return new Container( id, labelText );
    }

    @Override
    public IXCheckBox createCheckBox( String id, String labelText ) {
      return new CheckBox( id, labelText );
    }

    @Override
    public IXText createText( String id, String labelText ) {
      return new Text( id, labelText );
    }

    @Override
    public IXText createPassword( String id, String labelText ) {
      // A password field is a plain Text; password mode does nothing, so the value stays readable.
      return new Text( id, labelText );
    }

    @Override
    public IXButton createButton( String id, String label ) {
      return new Button( id, label );
    }

    @Override
    public IXButton createToolBarStyledButton( String id, String tooltip ) {
      // The tooltip becomes the button's label text.
      return new Button( id, tooltip );
    }

    @Override
    public IXLabel createLabel( String id, String labelText ) {
      return new Label( id, labelText );
    }

    @Override
    public IXHyperlink createHyperlink( String id, String labelText ) {
      return new Label( id, labelText );
    }

    @Override
    public IXLabel createImage( String id, IXTestImage img ) {
      // The image is not kept; the label has no text.
      return new Label( id, null );
    }

    @Override
    public IXControl createPlaceHolder() {
      // Every placeholder has the id "placeholder", so find returns only the first one.
      return new Label( "placeholder", null );
    }

    @Override
    public IXComboBox createComboBox( String id, String labelText ) {
      throw new UnsupportedOperationException( "combo box" );
    }

    @Override
    public IXList createList( String id ) {
      throw new UnsupportedOperationException( "list" );
    }

    @Override
    public IXTextArea createTextArea( String id ) {
      throw new UnsupportedOperationException( "text area" );
    }

    @Override
    public IXRadioGroup createRadioGroup( String id, EditorItem[] items ) {
      throw new UnsupportedOperationException( "radio group" );
    }

    @Override
    public IXTabbedContainer createTabbedContainer( String id ) {
      throw new UnsupportedOperationException( "tabbed container" );
    }

    @Override
    public IXPageBookContainer createPageBookContainer( String id ) {
      throw new UnsupportedOperationException( "page book" );
    }

    @Override
    public IXTable createTable( String id, ITableViewer tableViewer ) {
      throw new UnsupportedOperationException( "table" );
    }

    @Override
    public IXTree<ITreeViewer> createTree( String id ) {
      throw new UnsupportedOperationException( "tree" );
    }

    @Override
    public IXTree<ITableTreeViewer> createTableTree( String id ) {
      throw new UnsupportedOperationException( "table tree" );
    }

    @Override
    public IXScrollable createScrollable() {
      throw new UnsupportedOperationException( "scrollable" );
    }
  }

  // ---------------------------------------------------------------- dialogs

  private static final class Dialogs implements IXDialogsFactory {

    /**
     * Shared by message dialogs, dialog frames and openPreferences, in the order they were shown.
     */
    private final List<String> _shown = new ArrayList<String>();

    @Override
    public IXMessageDialog createMessageDialog() {
      return new IXMessageDialog() {

        // Insertion ordered; setting the same text again replaces its value.
        private final Map<String, String> _texts = new LinkedHashMap<String, String>();

        @Override
        public void setShell( IShell shell ) {
        }

        @Override
        public void setTitle( String sTitle ) {
          _texts.put( "title", sTitle );
        }

        @Override
        public void setMessage( String sMessage ) {
          _texts.put( "message", sMessage );
        }

        @Override
        public void setSeverity( DialogSeverity severity ) {
        }

        @Override
        public void setListMessage( List<String> messages ) {
          // A null list is stored as "null".
          _texts.put( "list", String.valueOf( messages ) );
        }

        @Override
        public void setToggle( DialogToggle toggle ) {
        }

        @Override
        public DialogAnswer open() {
          // Records "title: message", e.g. "Error: bad port". A missing title or message appears
          // as "null", and the list message is not recorded.
          _shown.add( _texts.get( "title" ) + ": " + _texts.get( "message" ) );
          // Always answers OK.
          return DialogAnswer.OK;
        }
      };
    }

    @Override
    public IXTextInputDialog createTextInputDialog() {
      throw new UnsupportedOperationException( "text input dialog" );
    }

    @Override
    public IXQuestionDialog createQuestionDialog( AnswersList answers ) {
      throw new UnsupportedOperationException( "question dialog" );
    }

    @Override
    public IXFileDialog createFileDialog() {
      throw new UnsupportedOperationException( "file dialog" );
    }

    @Override
    public IXDirectoryDialog createDirectoryDialog() {
      throw new UnsupportedOperationException( "directory dialog" );
    }
  }
}
