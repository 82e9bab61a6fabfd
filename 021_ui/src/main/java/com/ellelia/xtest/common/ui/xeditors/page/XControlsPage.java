package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.XEditorChangeListener;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides mechanism for defining fields (e.g. used in
 * preference pages or views) that update edited values based on changes
 * events.
 */
public abstract class XControlsPage implements IPageUIEventsListener
{

  /**
   * Set once only: setPreferencePageUI throws if it is already set, and addControl dereferences it
   * without a check, so controls may be added only after the UI is set.
   */
  protected IXControlsPageUI _pageUI = null; // page UI.
  protected IParasoftPreferenceStore _preferenceStore = null;
  protected IXEditorsFactory _xEditorsFactory = null;

  protected boolean _bIsValid = false;
  protected boolean _bAlwaysUpdateUI = false;
  protected boolean _bApplying = false; // true if applyIsPressed is running

  /**
   * Every control added through addControl ends up here; only the ones that are also IXEditor go
   * into _editors as well.
   */
  private final List<IXControl> _controls;
  private final List<IXEditor> _editors;

  //------------------------------------------------------

  private boolean _bChangeEventNoticed = false;

  // to avoid check IsValid() for each field when read defaults or values
  // from preference store
  private boolean _bStoreValuesLoading = false;

  /**
   * Set by dispose() and never cleared; nothing else in this class checks it.
   */
  private boolean _bDisposed = false;

//  ++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Constructor.
   */
  protected XControlsPage( IParasoftPreferenceStore store )
  {
    this( store, null, null );
  }

  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Constructor. Preference page UI must set separately if attribute
   * <code>pageUI</code> is <code>null</code>.
   * @param context context providing the preference store
   * @param preferencePageUI page UI, may be <code>null</code>
   * @param xEditorsFactory factory used for creation of controls.
   */
  protected XControlsPage(IStorableServiceContext context, 
      IXControlsPageUI preferencePageUI, 
      IXEditorsFactory  xEditorsFactory )
  {
    this(context.getStore(), preferencePageUI, xEditorsFactory);
  }
  /**
   * Constructor. Preference page UI must set separately if attribute
   * <code>pageUI</code> is <code>null</code>.
   * @param preferenceStore preference store
   * @param preferencePageUI page UI, may be <code>null</code>
   * @param xEditorsFactory factory used for creation of controls.
   */
  protected XControlsPage( IParasoftPreferenceStore preferenceStore,
                           IXControlsPageUI         preferencePageUI,
                           IXEditorsFactory         xEditorsFactory )
  {
    // The UI is set before _controls and _editors exist, so initialize(this) on the UI must not
    // add controls back into the page at this point.
    if( preferencePageUI != null ) {
      setPreferencePageUI( preferencePageUI );
    } 
    if( xEditorsFactory != null) {
      setEditorsFactory( xEditorsFactory );
    }

    // May be null; storeEditors and restoreDefaultsIsPressed then do nothing, but load and store
    // would fail on it.
    _preferenceStore = preferenceStore;
    _controls = new LinkedList<IXControl>();
    _editors = new LinkedList<IXEditor>();
  }

//  ------------------------------------------------------ 

  /**
   * Adds all controls of this page.
   */
  public abstract void addAllControls();

//  ------------------------------------------------------ 

 /** Returns the help context id for this preference page or
  * <code>null</code> if none or unknown.
  * @return HelpContextId String
  */
  public String getHelpContextId()
  {
    return null;
  }
  
  //------------------------------------------------------

  /**
   * This method can be used to initialize all components during
   * preference page creation (post-construction).
   */
  public void initialize() {
  }

//-----------------------------------------------------------------

  public void dispose() 
  {
    _bDisposed = true;
  }

  /**
   * @return <code>true</code> if this page has been disposed
   */
  public boolean isDisposed() {
    return _bDisposed;
  }

  //------------------------------------------------------

  /**
   * Method calls by application (from preference dialog when _Cancel_
   * button is pressed).
   */
  public void cancelIsPressed() {
    // Cancel reloads the stored values into the editors, discarding unsaved edits, and then
    // forgets that a change was noticed.
    loadEditors();
    resetChangeEventTracking();
  }

  //------------------------------------------------------

  /**
   * Method calls by application (from preference dialog when _OK_
   * button is pressed).
   */
  public void okIsPressed() {
    // OK applies the same way Apply does; there is no separate OK-only step.
    applyIsPressed();
  }

  //------------------------------------------------------

  /**
   * Method calls by application (from preference dialog when _Apply_
   * button is pressed).
   */
  public void applyIsPressed()
  {
    // The flag is not reset in a finally block, so a runtime exception from the editors leaves it
    // true.
    _bApplying = true;
    
    storeEditors();
    // The store is written only when it reports unsaved changes, so pressing Apply twice with no
    // edits writes once.
    if( _preferenceStore != null && _preferenceStore.needsSaving() ) {
      try {
        _preferenceStore.store();
      } catch( PreferenceException pe ) {
        // A failed save is reported but not rethrown; change tracking is still reset below.
        handleErrorSavingPreferences( pe );
      }
    }
    _bApplying = false;

    // Runs after saving, so the page reports no pending changes even if the save failed.
    resetChangeEventTracking();
  }

  //------------------------------------------------------

  /**
   * Method is called by application (from preference page) when active page is
   * changed.
   */
  public void visibilityChanged( boolean bVisible ) {
    // empty in base implementation
  }

  //------------------------------------------------------

  /**
   * Method is invoked when exception occurred during storing preferences.
   * Default implementation informs user about problem.
   * @param pe exception thrown during storing preferences
   */
  protected void handleErrorSavingPreferences( PreferenceException pe )
  {
    // The exception message is inserted into the localized format as its first argument.
    String sMessage = NLS.getFormatted( Messages.SAVING_PREFERENCES_PROBLEM_MESSAGE_FORMAT, new Object[]{pe.getMessage()} );

    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = dialogsFactory.createMessageDialog();
    dialog.setTitle( Messages.SAVING_PREFERENCES_PROBLEM_TITLE );
    dialog.setMessage( sMessage );
    dialog.setSeverity( DialogSeverity.Warning );
    dialog.open();

    // The error is logged after the dialog is opened, so if open() blocks, logging waits until the
    // user closes the dialog.
    Logger.getLogger().error( pe );
  }

  //------------------------------------------------------

  /**
   * Method loads previous values to all controls in preference page.
   */
  public final void loadEditors() {
    customLoad();
  }

  //------------------------------------------------------

  /**
   * Method stores values from all controls to preference store.
   */
  public final void storeEditors() {

    // Without a store there is nothing to write, and customStore would fail on the first editor.
    if( _preferenceStore == null ) {
      return;
    }

    /*
     * Group the following changes into a single properties group change.
     */
    try {
      // All editor stores are grouped into one change so listeners see a single grouped event
      // rather than one per key.
      _preferenceStore.beginPropertiesGroupChange();
    } catch( PreferenceChangeDisallowedException ex ) {
      // Even exception has occurred the work can be continued.
    }

    try {
      customStore();
    } finally {
      // Runs even if customStore throws, so the store never stays in group mode; it is also called
      // when beginPropertiesGroupChange was refused.
      _preferenceStore.endPropertiesGroupChange();
    }
  }

  //------------------------------------------------------

  /**
   * Method can be overwritten by subclass. To allows storing value in more
   * complex way.
   * <code>
   * store( _config_enable, false); <br>
   * store( _config_threshold_error, true); <br>
   * </code>
   */
  protected void customStore()
  {
    // Editors are stored in the order they were added.
    Iterator<IXEditor> it = _editors.iterator();
    while( it.hasNext() ) {
      IXEditor editor = it.next();
      editor.store();
    }
  }

  //------------------------------------------------------

  /**
   * Method can be overwritten by subclass. To allows loading value in more
   * complex way.
   * <code>
   * load( _config_enable ); <br>
   * load( _config_threshold_error ); <br>
   * </code>
   * Method use to load value from preference
   */
  protected void customLoad()
  {
    Iterator<IXEditor> it = _editors.iterator();
    while( it.hasNext() ) {
      IXEditor editor = it.next();
      editor.load();
    }
  }

  //------------------------------------------------------

  /**
   * Method is called by application (from preference dialog when _Default_
   * button is pressed).
   */
  public void restoreDefaultsIsPressed()
  {
    // Without a store the defaults cannot be read, so validation and change tracking stay as they
    // are.
    if( _preferenceStore == null ) {
      return;
    }
    Iterator<IXEditor> it = _editors.iterator();
    while( it.hasNext() ) {
      IXEditor editor = it.next();
      editor.loadDefault();
    }
    // Loading defaults may change validity, so it is checked again and any message is shown before
    // change tracking is cleared.
    checkIfIsValid();
    resetChangeEventTracking();
  }


  /**
   * This method is called by editors through the use of 
   * {@link XEditorChangeListener}, or experience a change to the
   * underlying control (or other field). It should not be called directly
   * by clients.
   * 
   * @param source
   * @param event
   */
  public void propertyChange( IXEditor        source, 
                              ParasoftPropertyChangeEvent event )
  {
    // The old value is kept so the UI is told only when validity actually flips, unless
    // _bAlwaysUpdateUI forces an update on every event.
    boolean bWasValid = _bIsValid;
    _bChangeEventNoticed = true;
    checkIfIsValid();

    if( _bAlwaysUpdateUI || bWasValid != _bIsValid ) {
      updateValidState();
    }
  }

  //------------------------------------------------------

  /**
   * Get state that change occurred. The state is set when
   * {@link IXEditor} receives change event. Method
   * {@link #resetChangeEventTracking()} removes the state.
   * @return <code>true</code> - if changed event occurred,
   * <code>false</code> - if no change event occurred.
   */
  public final boolean getChangeEventTrackingState() {
    return _bChangeEventNoticed;
  }

  //------------------------------------------------------

  /**
   * Reset state that change event occurred.
   */
  public final void resetChangeEventTracking() {
    _bChangeEventNoticed = false;
  }

  //------------------------------------------------------

  /**
   * Method checks if all fields are valid. It call method
   * {@link XEditorValidatorResult#computeResult(java.util.Collection)}
   * to get result of validation from all added editors.
   * <br>
   * Method sets _bIsValid attribute and change error message on the top of
   * panel.
   * @see #isValid()
   * @return <b>true</b> when dialog contents is valid and <b>false</b>
   * if content has some errors in data.
   */
   public boolean checkIfIsValid()
   {
     /*
      * While editors load values from the preference store, validity
      * is not checked.
      */
     if( _bStoreValuesLoading ) {
       // While setPreferenceStore is loading values, every editor load fires a change; validation
       // is skipped and _bIsValid is left alone until loading ends.
       return true;
     }
     if( _pageUI == null ) {
       // Without a UI there is nowhere to show messages, so _bIsValid stays as it was and true is
       // returned.
       return true;
     }

     XEditorValidatorResult validationResult = XEditorValidatorResult.computeResult( _editors );
     _bIsValid = validationResult.getResult();
     String sMessage = validationResult.getMessage();
     switch( validationResult.getMsgType() ) {
       // Type 2 shows an error and leaves any info message as it is; type 1 replaces the error
       // with an info message; any other type clears both.
       case 2: // error
         _pageUI.displayError( sMessage );
         break;

       case 1: // info
         _pageUI.clearErrorMessage();
         _pageUI.displayMessage( sMessage );
         break;
       
       default:
         _pageUI.clearErrorMessage();
         _pageUI.clearMessage();
         break;
     }

     return _bIsValid;
   }

   //------------------------------------------------------

   /**
    * Returns the page state.
    * <br>Method returns current state only. To check a page, the
    * {@link #checkIfIsValid()} method should be called before.
    * <br>
    * Public, as is use by views.
    * @return <code>true</code> - if editors are valid,
    * <code>false</code> - if editors are invalid.
    */
   public boolean isValid() {
     return _bIsValid;
   }

   //------------------------------------------------------

   /**
    * Add control with editor to preference page.
    * @see #getControls()
    */
   protected void addControl( IXControl control ) {
     // Only editors get the store, the change listener and a place in _editors; plain controls are
     // just shown on the page.
     if( control instanceof IXEditor ) {
       IXEditor editor = (IXEditor) control;
       editor.setPreferenceStore( _preferenceStore );
       editor.addPropertyChangeListener( new XEditorChangeListener( this, editor ) );
       _editors.add( editor );

     } 
     // A control keeps its own help id; the page id is applied only when the control has none and
     // the page provides one.
     if( control.getHelpContextId() == null &&
         getHelpContextId() != null     ) {
       control.setHelpContextId( getHelpContextId() );
     }
     
     _controls.add(control);
     // Throws NullPointerException if the page UI has not been set yet.
     _pageUI.addControl(control);     
   }


   //------------------------------------------------------

   /**
    * Returns the controls added to this page by using the method
    * {@link #addControl(IXControl)}.
    * @see #getEditors()
    */
   public Collection<IXControl> getControls()
   {
     // A read-only view over the live list: later additions show through, but callers cannot
     // modify it.
     return Collections.unmodifiableCollection( _controls );
   }
   
   //------------------------------------------------------

   /**
    * Returns collection of used editors.
    */
   public Collection<IXEditor> getEditors()
   {
     return Collections.unmodifiableCollection( _editors );
   }
   
  //------------------------------------------------------

  /**
   * Notifies UI about change state of preference page. This method is an internal
   * one, which will be called after validation some values.
   */
   protected void updateValidState() {
     if( _pageUI == null ) {
       // someone has not set the preference page UI yet
       return;
     }

     _pageUI.updateValidState( _bIsValid );
   }

   //------------------------------------------------------

   /**
    * @return Returns the preferencePageUI.
    */
   public IXControlsPageUI getPreferencePageUI() {
     if( _pageUI == null ) {
       // Fails fast instead of returning null so callers find out right away that the UI was never
       // set.
       throw new IllegalStateException(
         "Page UI not set at this point, it cannot be accessed! " + getClass().getName() );
     }
     return _pageUI;
   }

   //------------------------------------------------------

   /**
    * Set preference page UI for this page. This preference page UI will be used
    * to add controls on page UI.
    * @param preferencePageUI The preferencePageUI to set.
    */
   public void setPreferencePageUI( IXControlsPageUI preferencePageUI ) {
     if( _pageUI != null ) {
       // Allowed only once; replacing the UI would leave the old one still holding this page as
       // its listener.
       throw new IllegalStateException( "Page UI already set: " + _pageUI );
     }

     _pageUI = preferencePageUI;
     // initialize runs before the listener is registered, so button events raised during
     // initialize are not delivered to this page.
     _pageUI.initialize( this );
     _pageUI.setUIEventsListener( this );
   }

   //------------------------------------------------------

   /**
    * @param preferenceStore The preference store to set.
    */
   public void setPreferenceStore( IParasoftPreferenceStore preferenceStore )
   {
     _preferenceStore = preferenceStore;
     try {
       // Set before loading so the change events fired by each editor load skip validation; the
       // finally block clears it and then runs validation once.
       _bStoreValuesLoading = true;
       Iterator<IXEditor> it = _editors.iterator();
       while( it.hasNext() ) {
         IXEditor editor = it.next();
         editor.setPreferenceStore( preferenceStore );
       }
       /* This method can be called after page creation. After assignment
        * new preference store, editors should loads their preferences. 
        */
       loadEditors();

     } finally {
       _bStoreValuesLoading = false;
       // Runs after the loading flag is cleared so validation actually runs; tracking is then
       // reset because loaded values are not user changes.
       checkIfIsValid();
       resetChangeEventTracking();
     }
   }

   //------------------------------------------------------

   /**
    * @return XEditorFactory
    */
   public IXEditorsFactory getEditorsFactory()   {  return _xEditorsFactory;  }

   /**
    * @param editorsFactory The editors factory to set.
    */
   public void setEditorsFactory( IXEditorsFactory editorsFactory ) {
     _xEditorsFactory = editorsFactory ;
   }

   //------------------------------------------------------

   /**
    * Load objects. This object may also load value from own private key. To
    * check this case, the method
    * {@link PreferenceStoreKeysUtil#hasPrivateValue(IParasoftPreferenceStore, String)}
    * is used.
    * @param editor
    */
   protected void load( IXEditor editor )
   {
     // ORIGINAL ID
     String  sKey = editor.getId();
     // Computed up front, but used only when a private value exists.
     String  sPrivateKey = PreferenceStoreKeysUtil.toPrivateKey( sKey );

     if( PreferenceStoreKeysUtil.hasPrivateValue( _preferenceStore, sKey) ) {
       // The editor reads through its id, so the id is swapped to the private key for this one
       // load and swapped back. An exception in load() would leave the private key in place,
       // unlike store().
       editor.setId( sPrivateKey );
       editor.load();
       editor.setId( sKey );
     } else {
       editor.load();
     }
   }

   //------------------------------------------------------

   /**
    * Store objects. Stored objects can go to private or
    * public stored key base on value of <code>bPublic</code> field. The other
    * value, with other key, will be reset to default in preference store.
    * @param editor editor to store
    * @param bPublic going to public or private space of objects
   */
   protected void store( IXEditor editor, boolean bPublic ) {
     /*
      * IMPORTANT: on store time, ID of the editor is changed temporarily
      * to the public or private key and restored afterwards.
      */
     // ORIGINAL ID
     String  sKey        = editor.getId();

     /* Public or Private Key contains default value. If user moves value, then
      * move store substitute key with empty/default value, to avoid storing the
      * same value twice (or more) as it may cause some inconsistencies.
      */
     if( bPublic ) {
       // The key not being written is reset to default so the value lives under only one key;
       // otherwise load() could pick up an old private value.
       _preferenceStore.setToDefault( PreferenceStoreKeysUtil.toPrivateKey( sKey ) );
     } else {
       _preferenceStore.setToDefault( PreferenceStoreKeysUtil.toPublicKey( sKey ) );
     }

     // PUBLIC OR PRIVATE ID
     String  sNewKey     = bPublic ? PreferenceStoreKeysUtil.toPublicKey( sKey ) :
                                     PreferenceStoreKeysUtil.toPrivateKey( sKey  );
     // Unlike load(), the swap is undone in finally, so the editor gets its original id back even
     // if store() throws.
     editor.setId( sNewKey );
     try {
       editor.store();

     } finally {
       // ORIGINAL ID
       editor.setId( sKey );
     }
   }
}
