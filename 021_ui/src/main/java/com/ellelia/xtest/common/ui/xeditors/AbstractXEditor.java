package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Base of the editors of a toolkit backend: an editor shows one value of a preference store (its
 * key is the editor's id). Loading and storing go to the custom loader when one is set, else to
 * {@link #doLoad()}, {@link #doLoadDefault()} and {@link #doStore()} of the backend.
 */
public abstract class AbstractXEditor extends AbstractXControl implements IXEditor {

  private IParasoftPreferenceStore _store = null;

  private IXEditorValidator _validator = null;

  private ICustomEditorLoader _customLoader = null;

  /**
   * Set by load and loadDefault and never reset; store leaves it unchanged.
   */
  private boolean _bDataLoaded = false;

  protected AbstractXEditor( String sId, String sLabelText ) {
    super( sId, sLabelText );
  }

  @Override
  public void setId( String sId ) {
    // The id is the store key, so changing it changes which value is loaded and stored.
    setControlId( sId );
  }

  @Override
  public IParasoftPreferenceStore getPreferenceStore() {
    return _store;
  }

  @Override
  public void setPreferenceStore( IParasoftPreferenceStore store ) {
    _store = store;
  }

  @Override
  public void load() {
    if( _customLoader != null ) {
      // With a custom loader but no store nothing is loaded, yet the editor still counts as
      // loaded.
      if( _store != null ) {
        _customLoader.load( _store );
      }
    } else {
      // Without a custom loader the backend is called even when no store is set.
      doLoad();
    }
    _bDataLoaded = true;
  }

  @Override
  public void loadDefault() {
    if( _customLoader != null ) {
      if( _store != null ) {
        _customLoader.loadDefault( _store );
      }
    } else {
      doLoadDefault();
    }
    _bDataLoaded = true;
  }

  @Override
  public boolean isDataLoaded() {
    return _bDataLoaded;
  }

  @Override
  public void store() {
    if( _customLoader != null ) {
      if( _store != null ) {
        _customLoader.store( _store );
      }
    } else {
      doStore();
    }
  }

  /**
   * @return the result of the validator for the current value, OK without validator
   */
  @Override
  public XEditorValidatorResult isValid() {
    if( _validator == null ) {
      return XEditorValidatorResult.createOkResult();
    }
    XEditorValidatorResult result = _validator.validate( getData() );
    // A validator returning null counts as OK.
    return result != null ? result : XEditorValidatorResult.createOkResult();
  }

  @Override
  public void setValidator( IXEditorValidator validator ) {
    _validator = validator;
  }

  @Override
  public IXEditorValidator getValidator() {
    return _validator;
  }

  @Override
  public void setCustomLoader( ICustomEditorLoader customLoader ) {
    // Setting null sends loading and storing back to the backend methods.
    _customLoader = customLoader;
  }

  public ICustomEditorLoader getCustomLoader() {
    return _customLoader;
  }

  /** Loads the value of the editor from its store. */
  protected abstract void doLoad();

  /** Loads the default value of the editor from its store. */
  protected abstract void doLoadDefault();

  /** Stores the value of the editor into its store. */
  protected abstract void doStore();
}
