package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation of a container which holds controls and forwards editor operations to the
 * contained editors.
 */
public abstract class AbstractXContainer extends AbstractXEditor implements IXContainer, IParasoftPropertyChangeListener {

  /** List of control in this container. */
  protected final List<IXControl> _controls;

  /** List of controls that are editors. */
  private final List<IXEditor> _editors;

  /** Object storing layout options for this container. */
  private LayoutOptions _layoutOptions = null;

  /**
   * Size hint given through setSizeHints; stays null until a caller sets it, and null is passed
   * back from getSizeHints as is.
   */
  private Dimension _preferredSize = null;

  /**
   * List of editors that should not be also attached to the parent editor. Some editor are not loaded
   * from the one store and they should not be stored in the parent.
   */
  protected List<IXEditor> _unattachedEditors = null;

  /**
   * Create container.
   *
   * @param id The container ID name.
   * @param labelText The label text.
   */
  protected AbstractXContainer( String id, String labelText ) {
    super( id, labelText );
    _controls = new LinkedList<IXControl>();
    _editors = new LinkedList<IXEditor>();
    // Tracks editors added with attachToParent false, so setPreferenceStore skips them; remove
    // drops them from here too.
    _unattachedEditors = new LinkedList<IXEditor>();
  }

  /**
   * @see com.ellelia.xtest.common.ui.xeditors.AbstractXControl#setHelpContextId(String)
   * Setting automatically HelpContextId for all child controls which are currently added.
   */
  @Override
  public void setHelpContextId( String sContextId ) {
    super.setHelpContextId( sContextId );

    // Only children with no help context of their own inherit this one, so an explicit child id is
    // never overwritten.
    for( IXControl nextControl : _controls ) {
      if( nextControl.getHelpContextId() == null ) {
        nextControl.setHelpContextId( sContextId );
      }
    }
  }

  @Override
  public Collection<IXControl> getControls() {
    // Callers get a read-only view; structural changes must go through add and remove so the
    // editor and listener bookkeeping stays in step.
    return Collections.unmodifiableCollection( _controls );
  }

  @Override
  public void add( IXControl control ) {
    add( control, _controls.size() );
  }

  @Override
  public void add( IXControl control, int index ) {
    add( control, index, true );
  }

  @Override
  public void add( IXControl control, boolean attachToParent ) {
    add( control, _controls.size(), attachToParent );
  }

  @Override
  public void setPreferenceStore( IParasoftPreferenceStore store ) {
    super.setPreferenceStore( store );

    IParasoftPreferenceStore currentStore = getPreferenceStore();
    if( currentStore == null ) {
      return;
    }

    // Uses the store as read back after super, and leaves unattached editors on whatever store
    // they were given.
    for( IXEditor editor : _editors ) {
      if( _unattachedEditors.contains( editor ) ) {
        continue;
      }
      editor.setPreferenceStore( currentStore );
    }
  }

  @Override
  public Object getData() {
    return null;
  }

  @Override
  public XEditorValidatorResult isValid() {
    // The container is valid only when its own check and every contained editor pass, unattached
    // editors included.
    return XEditorValidatorResult.computeResult( super.isValid(), _editors );
  }

  @Override
  protected void doLoadDefault() {
    for( IXEditor nextEditor : _editors ) {
      nextEditor.loadDefault();
    }
  }

  @Override
  protected void doLoad() {
    for( IXEditor nextEditor : _editors ) {
      nextEditor.load();
    }
  }

  @Override
  protected void doStore() {
    for( IXEditor nextEditor : _editors ) {
      nextEditor.store();
    }
  }

  @Override
  public void propertyChange( ParasoftPropertyChangeEvent event ) {
    IParasoftPropertyChangeListener currentListener = null;
    Object src = event.getSource();

    // Events are accepted from direct child editors or from this container itself; anything else
    // is logged and dropped.
    if( !_editors.contains( src ) && this != src ) {
      Logger.getLogger().warn( "Unknown source of received event." );
      return;
    }

    // Listeners see this container as the source; the child's event remains reachable through
    // getWrappedEvent.
    ContainerPropertyChangeEvent containerEvent = new ContainerPropertyChangeEvent( this, event );

    // forward the wrapped event to the listeners of this container
    Iterator<IParasoftPropertyChangeListener> listenersIter = getPropertyChangeListeners();
    while( listenersIter.hasNext() ) {
      currentListener = listenersIter.next();
      currentListener.propertyChange( containerEvent );
    }
  }

  @Override
  public void beginUIOperations() {
    // do nothing
  }

  @Override
  public void endUIOperations() {
    // do nothing
  }

  @Override
  public void setLayoutOptions( LayoutOptions layoutOptions ) {
    _layoutOptions = layoutOptions;
  }

  /**
   * Gets the stored layout options for this container.
   *
   * @return The layout options for this container.
   */
  public LayoutOptions getLayoutOptions() {
    return _layoutOptions;
  }

  @Override
  public void setSizeHints( Dimension size ) {
    _preferredSize = size;
  }

  /**
   * Gets the provided size hints for this container.
   *
   * @return The size hints provided by user.
   */
  public Dimension getSizeHints() {
    return _preferredSize;
  }

  @Override
  public void remove( IXControl control ) {
    // Removing a control that is not present changes nothing in the lists, but the listener
    // removal below still runs.
    _controls.remove( control );

    if( control instanceof IXEditor ) {
      IXEditor editor = (IXEditor)control;
      _editors.remove( editor );
      // Clears every property listener on the editor, not only this container, so the editor stops
      // notifying anyone.
      editor.removePropertyChangeListeners();
      _unattachedEditors.remove( editor );
    }

    if( control instanceof IXBaseContainer ) {
      ((IXBaseContainer)control).removePreferredSizeChangeListener( this );
    } else if( control instanceof AbstractXControl ) {
      ((AbstractXControl)control).removePreferredSizeChangeListener( this );
    }
  }

  /**
   * Adds a given control at given index.
   *
   * @param control The control to add.
   * @param index The index at which control will be placed.
   * @param attachToParent <code>true</code> if an added editor should get this container's preference
   * store and notify this container about property changes.
   */
  private void add( IXControl control, int index, boolean attachToParent ) {
    // Index equal to size is allowed and appends; for example with 3 controls, 0 to 3 are accepted
    // and 4 is rejected.
    if( index < 0 || _controls.size() < index ) {
      Logger.getLogger().error( "Index is out of bound in controls list." );
      return;
    }

    // Duplicates are refused so one control never sits twice in the lists or gets listeners
    // registered twice.
    if( _controls.contains( control ) ) {
      Logger.getLogger().warn( "Control already added to this container." );
      return;
    }

    _controls.add( index, control );

    if( control instanceof IXEditor ) {
      IXEditor editor = (IXEditor)control;
      _editors.add( editor );
      // Attached editors share this container's store, when one is set, and report changes here
      // for forwarding; others are only recorded as unattached.
      if( attachToParent ) {
        IParasoftPreferenceStore store = getPreferenceStore();
        if( store != null ) {
          editor.setPreferenceStore( getPreferenceStore() );
        }
        editor.addPropertyChangeListener( this );
      } else {
        _unattachedEditors.add( editor );
      }
    }

    // Nested containers are checked first so they register through their container interface
    // rather than the control base class.
    if( control instanceof IXBaseContainer ) {
      ((IXBaseContainer)control).addPreferredSizeChangeListener( this );
    } else if( control instanceof AbstractXControl ) {
      ((AbstractXControl)control).addPreferredSizeChangeListener( this );
    }

    // A child added after setHelpContextId still inherits the parent's id, matching what
    // setHelpContextId does for existing children.
    String sParentHelp = getHelpContextId();
    if( sParentHelp != null ) {
      if( control.getHelpContextId() == null ) {
        control.setHelpContextId( sParentHelp );
      }
    }
  }
}
