/*
 * Builds a two-column grid of checkbox-and-label pairs, one pair for each license feature in the
 * storage definition. It keeps one FeatureControl per feature in _controls, which the load, store,
 * toggle, event and update methods all work on, so createContainer must run first.
 * _bNetworkCustomEdition is set by customLoad or toogleComponents and read by customStore.
 * updateState asks the module about each feature asynchronously and applies each answer on the UI
 * thread, unless the UI state provider reports that it has been disposed.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.MouseEvent;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.xeditors.ContainerPropertyChangeEvent;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LicenseFeaturesContainer {

  private final LicenseDefinitionStorage  _storage;
  /**
   * Filled only by createContainer, in definition order, so index 0 is the definition's first
   * feature.
   */
  private final List<FeatureControl>      _controls;

  private final IUIStateProvider          _uiStateProvider;

  /**
   * When this is false, customStore writes an empty feature list, whatever the checkboxes show.
   */
  private boolean                         _bNetworkCustomEdition  = false;

  private static final String FEATURES_CONTAINER_ID = "FEATURES_CONTAINER_ID"; //$NON-NLS-1$
  private static final String FEATURES_COL1_ID      = "FEATURES_COL1_ID";      //$NON-NLS-1$
  private static final String FEATURES_COL2_ID      = "FEATURES_COL2_ID";      //$NON-NLS-1$

  LicenseFeaturesContainer( final LicenseDefinitionStorage storage, final IUIStateProvider uiStateProvider ) {
    _storage = storage;
    _controls = new ArrayList<FeatureControl>();
    _uiStateProvider = uiStateProvider;
  }

  /**
   * Features alternate between the columns: even indexes go left and odd indexes go right. With 5
   * features, the left column gets 0, 2 and 4 and the right column gets 1 and 3 plus a
   * placeholder, so both columns have the same number of rows. With no features, an empty
   * two-column container is returned. Each call appends new controls to _controls.
   */
  IXContainer createContainer( final IXEditorsFactory factory ) {
    IXContainer fc = factory.createContainer( FEATURES_CONTAINER_ID, Messages.FEATURES_LABEL );
    fc.setNumberOfColumns( 2 );

    LicenseFeature[] aFeatures = _storage.getDefinition().getAllFeatures();
    if( aFeatures.length > 0 ) {
      IXContainer c1 = factory.createContainer( FEATURES_COL1_ID, null );
      IXContainer c2 = factory.createContainer( FEATURES_COL2_ID, null );

      for( int i = 0; i < aFeatures.length; i++ ) {
        FeatureControl control = new FeatureControl( aFeatures[ i ] );
        _controls.add( control );
        IXContainer ui = control.createUI( factory, aFeatures[ i ] );
        if( i % 2 == 0 ) {
          c1.add( ui );
        } else {
          c2.add( ui );
        }
      }
      if( aFeatures.length % 2 != 0 ) {
        c2.add( factory.createPlaceHolder() );
      }
      fc.add( c1 );
      fc.add( c2 );
    }

    return fc;
  }

  /**
   * Each checkbox is set, never left as it was: it is checked exactly when its feature appears in
   * the stored custom-edition list for this controller id.
   */
  void customLoad( IParasoftPreferenceStore store ) {
    String sToolId = _storage.getDefinition().getControllerId();
    _bNetworkCustomEdition = LicenseUtils.isCustomEditionEnabled( store, sToolId );

    LicenseFeature[] allFeatures = _storage.getDefinition().getAllFeatures();
    List<LicenseFeature> enabledFeatures = LicenseUtils.getCustomEditionFeatures( store, sToolId, allFeatures );
    for( FeatureControl control : _controls ) {
      if( enabledFeatures.contains( control.getFeature() ) ) {
        control.setSelected( true );
      } else {
        control.setSelected( false );
      }
    }
  }

  void customStore( IParasoftPreferenceStore store ) {
    List<LicenseFeature> customFeatures = new ArrayList<LicenseFeature>();
    // Selections are collected only for a custom network edition; otherwise the stored list is
    // overwritten with an empty one.
    if( _bNetworkCustomEdition ) {
      for( FeatureControl control : _controls ) {
        if( control.isSelected() ) {
          customFeatures.add( control.getFeature() );
        }
      }
    }
    String sToolId = _storage.getDefinition().getControllerId();
    LicenseUtils.setCustomEditionFeature( store, sToolId, customFeatures );
  }

  void disableAll() {
    for( FeatureControl control : _controls ) {
      control.setLabelEnabled( false );
      control.setCheckboxEnabled( false );
    }
  }

  /**
   * For a network license with a non-custom edition, the checkboxes mirror that edition's feature
   * set; for a custom edition, the current selection is kept. Checkboxes are editable only when
   * the license is enabled, the edition is custom and the license is not borrowed.
   */
  void toogleComponents( boolean bLicenseEnabled,
                         boolean bNetworkLicense,
                         boolean bBorrowed,
                         String sNetworkEdition ) {
    _bNetworkCustomEdition = bNetworkLicense && LicenseEdition.CUSTOM_EDITION.equals( sNetworkEdition );

    List<LicenseFeature> editionFeatures = new ArrayList<LicenseFeature>();
    if( bNetworkLicense ) {
      // If no edition key matches sNetworkEdition, editionFeatures stays empty, so every checkbox
      // is cleared in the non-custom network case.
      for( LicenseEdition edition : _storage.getDefinition().getAllEditions() ) {
        if( edition.getKey().equals( sNetworkEdition ) ) {
          LicenseFeature[] aFeatures = edition.getEditionFeatures();
          editionFeatures.addAll( Arrays.asList( aFeatures ) );
          break;
        }
      }
    }

    for( FeatureControl control : _controls ) {
      if( !_bNetworkCustomEdition && bNetworkLicense ) {
        LicenseFeature feature = control.getFeature();
        control.setSelected( editionFeatures.contains( feature ) );
      }
      control.setCheckboxEnabled( bLicenseEnabled && _bNetworkCustomEdition && !bBorrowed );
    }

    // Runs after the loop so it overrides it: the first feature is always checked and can never be
    // edited.
    if( !_controls.isEmpty() ) {
      _controls.get( 0 ).setSelected( true );
      _controls.get( 0 ).setCheckboxEnabled( false );
    }
  }

  /**
   * Returns true for null events, operations other than 1 and events whose checkbox is not
   * recognized. For one of this container's checkboxes it returns that checkbox's enabled state,
   * so changes on disabled checkboxes are rejected.
   */
  boolean acceptEvent( ParasoftPropertyChangeEvent event ) {
    // Only checking change events (op 1)
    if( event == null || event.getOp() != 1 ) {
      return true;
    }

    IXCheckBox eventCheckbox = unwrapCheckbox( event );
    if( eventCheckbox == null ) {
      // Can not recognize event
      return true;
    }

    for( FeatureControl control : _controls ) {
      // Compared by identity, which works because unwrapCheckbox returns the event source itself.
      if( control._checkbox == eventCheckbox ) {
        // We found check box, return its enabled state
        return control._checkbox.isEnabled();
      }
    }

    // We didn't recognize checkbox, accept event
    return true;
  }

  /**
   * Recurses through nested container events until it reaches one that is not a wrapper, then
   * returns its source if that source is a checkbox, or null otherwise.
   */
  private IXCheckBox unwrapCheckbox( ParasoftPropertyChangeEvent event ) {
    if( event instanceof ContainerPropertyChangeEvent ) {
      ContainerPropertyChangeEvent containerEvent = (ContainerPropertyChangeEvent)event;
      return unwrapCheckbox( containerEvent.getWrappedEvent() );
    }

    Object source = event.getSource();
    if( source instanceof IXCheckBox ) {
      return (IXCheckBox)source;
    }

    return null;
  }

  /**
   * Every label is first reset to disabled with the plain display name. Features missing from the
   * edition configurator's list keep that state and get no query; the others are resolved by the
   * callback.
   */
  void updateState( final LicenseModule module ) {
    final LicenseFeature[] aFeatures = _storage.getEditionConfigurator().getLicenseFeatures();
    final List<LicenseFeature> features = Arrays.asList( aFeatures );

    for( FeatureControl control : _controls ) {
      final FeatureControl currentControl = control;
      final LicenseFeature currentFeature = control.getFeature();
      currentControl.setLabelEnabled( false );
      currentControl.setLabelText( control.getFeature().getDisplayName() );

      if( !features.contains( currentFeature ) ) {
        continue;
      }

      IAsyncCallback callback = new IAsyncCallback() {

        public void onCompletion( AsyncResult result ) {
          Object response = result.getResponse();
          // A null or non-Boolean response counts as not enabled.
          final boolean bEnabled = response instanceof Boolean && ((Boolean)response).booleanValue();
          final StringBuilder label = new StringBuilder( currentFeature.getDisplayName() );
          // The "(N/A)" suffix appears only when the module's license is configured, so an
          // unconfigured license shows plain names.
          if( !bEnabled && module.isLicenseConfigured() ) {
            label.append( " (N/A)" ); //$NON-NLS-1$
          }
          Runnable runnable = new Runnable(){
            public void run(){
              try{
                // The callback can arrive after the UI is gone, so updates are dropped when there
                // is no provider or it reports disposal.
                if( _uiStateProvider == null ||
                    _uiStateProvider.isDisposed() ) {
                  return;
                }
                currentControl.setLabelEnabled( bEnabled );
                currentControl.setLabelText( label.toString() );
                // The checkbox is driven only for a configured license; otherwise only the label
                // changes and the selection stays as it was.
                if( module.isLicenseConfigured() ) {
                  currentControl.setSelected( bEnabled );
                }
              } catch( Throwable t ){
                Logger.getLogger().error( t );
              }
            }
          };
          UUIApplication.get().runInUIThread( false, runnable );
        }
      };
      AsyncParams callParams = new AsyncParams( callback );
      module.isFeatureStatusOK( currentFeature, callParams );
    }
  }

  //////////////////////////////////////////////////////////
  // Nested class with feature externals

  static final class FeatureControl {

    /**
     * Package-visible rather than private so acceptEvent can compare event sources against it; it
     * stays null until createUI runs, and the setters below depend on that call.
     */
    IXCheckBox          _checkbox = null;
    private IXLabel     _label    = null;
    private final LicenseFeature _feature;

    private FeatureControl( LicenseFeature feature ) {
      _feature = feature;
    }

    private LicenseFeature getFeature() {
      return _feature;
    }

    private IXContainer createUI( IXEditorsFactory factory, LicenseFeature feature ) {
      String sId = feature.getName();
      String sLabel = feature.getDisplayName();

      _label = factory.createLabel( "_Label_" + sId, sLabel ); //$NON-NLS-1$
      _checkbox = factory.createCheckBox( "_Checkbox_" + sId, "" ); //$NON-NLS-1$ //$NON-NLS-2$
      _label.addMouseListener( new IMouseListener() {

        public void mouseDoubleClick( MouseEvent event ) {
          // Do-nothing
        }

        public void mouseDown( MouseEvent event ) {
          // Do-nothing
        }

        // Releasing the mouse on the label toggles the checkbox, but only while the checkbox is
        // enabled, so a locked feature cannot be changed through its label.
        public void mouseUp( MouseEvent event ) {
          if( _checkbox.isEnabled() ) {
            _checkbox.setValue( !_checkbox.getValue() );
          }
        }

      } );

      IXContainer container = factory.createContainer( "_Container_" + sId, null ); //$NON-NLS-1$
      container.setNumberOfColumns( 2 );
      container.add( _checkbox );
      container.add( _label );

      return container;
    }

    private void setLabelEnabled( boolean bEnabled ) {
      _label.setEnabled( bEnabled );
    }

    private void setLabelText( String sLabel ) {
      _label.setLabelText( sLabel );
    }

    private void setCheckboxEnabled( boolean bEnabled ) {
      _checkbox.setEnabled( bEnabled );
    }

    /**
     * Sets the checkbox value directly; the enabled state is not checked here.
     */
    private void setSelected( boolean bSelected ) {
      _checkbox.setValue( bSelected );
    }

    private boolean isSelected() {
      return _checkbox.getValue();
    }
  }
}
