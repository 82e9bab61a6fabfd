/*
 * Abstract editor page that joins the controls page from its superclass with the editor lifecycle
 * of loading, saving, dirty tracking and listener notification. load and save hand the work to
 * loadEditors and storeEditors and then clear the dirty flag, while any property change from a
 * control sets it. Listeners hear about dirty-state transitions, closing and input replacement.
 * Subclasses supply checkIfIsDirty and may call setupEditor to set the header title, header image
 * and validation switch.
 */
package com.ellelia.xtest.common.ui.editors;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.ArrayList;

public abstract class XEditorPage extends XControlsPage implements IEditor {
  
  
  /**
   * Registered listeners in order of addition, without duplicates, because addEditorListener
   * checks contains first.
   */
  private final ArrayList<IEditorListener> _editorListeners;
  
  private boolean _bDirty;
  private IEditorDataInput _input;

  private boolean _bPropertyChangeListenersEnabled = true;
  private String _sHeaderTitle = null;
  private IXTestImage _headerImage = null;
  private boolean _bEnableValidation = false;
  
  
  protected XEditorPage( IParasoftPreferenceStore preferenceStore, IEditorUI editorUI, IXEditorsFactory editorsFactory ) {
    super( preferenceStore, editorUI, editorsFactory );
    _editorListeners = new ArrayList<>();
    _bDirty = false;
    
    // Runs last, after the listener list and dirty flag exist, so the UI already sees an
    // initialized page when it receives it.
    editorUI.initialize( this );
  }

  /**
   * Linking controls to data model object.
   */
  @Override
  public void addEditorListener( IEditorListener editorListener ) {
    if( ! _editorListeners.contains( editorListener ) ) {
      _editorListeners.add( editorListener );
    }
  }

  @Override
  public IEditorDataInput getInput() {
    return _input;
  }
  
  @Override
  public boolean isDirty() {
    return _bDirty;
  }
 
  @Override
  public void load() {
    loadEditors();

    // Clears the flag through the notifying setter, so listeners hear only if the page was dirty
    // before loading.
    setDirtyWithNotify( false );
  }
  
  public abstract boolean checkIfIsDirty();
  
  /**
   * Unlinking controls to data model object.
   */
  @Override
  public void removeEditorListener( IEditorListener editorListener ) {
    if( _editorListeners.contains( editorListener ) ) {
      _editorListeners.remove( editorListener );
    }
  }

  @Override
  public void save() {
    storeEditors();
    
    setDirtyWithNotify( false );
  }

  /**
   * Changes the flag silently; use setDirtyWithNotify when listeners must see the change.
   */
  public void setDirty( boolean bDirty ) {
    _bDirty = bDirty;
  }
    
  public void setDirtyWithNotify( boolean bDirty ) {
    // Fires only on a real transition: a run of property changes produces one documentChanged
    // event, not one per change.
    if( bDirty != _bDirty ) {
      _bDirty = bDirty;
      
      fireContentsChanged();
    }
  }
  
  public void close() {
    fireEditorClosed();
  }
  
  @Override
  public void setInput( IEditorDataInput inInput ) {
    _input = inInput;
  
    fireEditorInputChanged( _input );
  }
  
  /**
   * Notifies about document change.
   */
  protected void fireContentsChanged() {
    // Iterates a snapshot, so a listener may add or remove listeners inside its callback without
    // disturbing this loop.
    final ArrayList<IEditorListener> listeners = new ArrayList<>( _editorListeners );
    for( int i = 0, nCount = listeners.size(); i < nCount; i++ ) {
      final IEditorListener listener = listeners.get( i );
      
      listener.documentChanged( this );
    }
  }
   
  @Override
  public void propertyChange( IXEditor editor, ParasoftPropertyChangeEvent evt ) {
    super.propertyChange(editor, evt);
    // Any control property change marks the page dirty, after the superclass has processed the
    // event.
    setDirtyWithNotify( true );
  }

  /**
   * Notifies about closing the editor.
   */
  protected void fireEditorClosed() {
    final ArrayList<IEditorListener> listeners = new ArrayList<>( _editorListeners );
    for( int i = 0, nCount = listeners.size(); i < nCount; i++ ) {
      final IEditorListener listener = listeners.get( i );
     
      listener.editorClosed( this );
    }
  }
  
  /**
   * Notifies about changing input file.
   */
  protected void fireEditorInputChanged( IEditorDataInput inInput ) {
    for( int i = 0, nCount = _editorListeners.size(); i < nCount; i++ ) {
      final IEditorListener listener = _editorListeners.get( i );
      
      listener.editorInputChanged( inInput );
    }
  }
  
  /** 
   * @return Always false.
   */
  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }
  
  /**
   * Empty hook that subclasses may override.
   */
  protected void validStateChanged() {}
  
  @Override
  public void dispose() {
  }
  
  /**
   * Only stores the flag; subclasses read it through arePropertyChangeListenersEnabled.
   */
  protected void disablePropertyChangeListeners() {
    _bPropertyChangeListenersEnabled = false;
  }

  protected void enablePropertyChangeListeners() {
    _bPropertyChangeListenersEnabled = true;
  }
  
  protected boolean arePropertyChangeListenersEnabled() {
    return _bPropertyChangeListenersEnabled;
  }

  public final String getHeaderTitle() {
    return _sHeaderTitle;
  }

  public final IXTestImage getHeaderImage() {
    return _headerImage;
  }

  protected boolean isValidationEnabled() {
    return _bEnableValidation;
  }
  
  /**
   * Typically called by subclasses to configure the header and whether validation runs; until then
   * the title and image are null and validation is off.
   */
  protected void setupEditor(String sHeaderTitle, IXTestImage headerImage, boolean bEnableValidation) {
    _sHeaderTitle = sHeaderTitle;
    _headerImage = headerImage;
    _bEnableValidation = bEnableValidation;
  }
}
