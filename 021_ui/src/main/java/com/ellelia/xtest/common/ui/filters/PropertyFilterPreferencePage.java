/*
 * Builds a filter preference page whose editors are generated from the properties of a
 * PreferencesBasedPropertyFilter, each bound to a preference key formed from the filter's key and
 * the property key. addAllControls walks the filter's properties and turns each one into a
 * checkbox, text, radio or checkbox-group editor. Each editor goes into the shared filters
 * container or into a section container created on first use. Master checkboxes and the editors
 * they govern are recorded in a dependency map, and UpdateStateListener instances call
 * updateEnabledState whenever a master or the main enabled checkbox changes. setFilter swaps the
 * preference store with group guards paused, and a load listener on nested checkbox properties
 * relabels and re-enables nested editors on the UI thread.
 */
package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.common.filters.FilterableProperty;
import com.ellelia.xtest.common.filters.IPropertyFilterListener;
import com.ellelia.xtest.common.filters.IntFilterableProperty;
import com.ellelia.xtest.common.filters.MultiCheckboxFilterableProperty;
import com.ellelia.xtest.common.filters.NestedCheckboxFilterableProperty;
import com.ellelia.xtest.common.filters.RadioFilterableProperty;
import com.ellelia.xtest.common.filters.StringFilterableProperty;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.NumberRangeValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for all property filters preference pages. Creates given number of editors for
 * standard property types using properties passed to the constructor.
 * <br/> Property key of created {@link IXCheckBox} becomes a property key passed by {@link FilterableProperty}
 * prefixed with page prefix (see {@link PreferencesBasedPropertyFilter#getPropertyFilterKey()}).
 */
public class PropertyFilterPreferencePage extends XControlsPage {
  /**
   * Creates an instance of the filter page.
   * @param preferencePageUI the user interface of the page
   * @param xControlsFactory the XEditors factory
   * @param filter the filter to create the page for
   */
  public PropertyFilterPreferencePage( IXControlsPageUI preferencePageUI,
                                       IXEditorsFactory xControlsFactory,
                                       PreferencesBasedPropertyFilter filter ) {
    // Passes null sections, so addToFiltersContainer skips the section lookup and every property
    // editor lands directly in the filters container.
    this( preferencePageUI, xControlsFactory, filter, null );
  }

  /**
   * Creates an instance of the filter page.
   * @param pageUI the user interface of the page
   * @param xControlsFactory the XEditors factory
   * @param filter the filter to create the page for
   * @param aSections the sections to group properties under
   */
  public PropertyFilterPreferencePage( IXControlsPageUI pageUI,
                                       IXEditorsFactory xControlsFactory,
                                       PreferencesBasedPropertyFilter filter,
                                       IFilterPropertiesSection[] aSections ) {
    // The base page is bound to the filter's own preference store; setFilter can later rebind it
    // to another filter's store.
    super( filter.getPreferences().getStore(), pageUI, xControlsFactory );
    // Only a dialog UI gets a title; other page UIs are left untitled.
    if( pageUI instanceof IDialogUI ) {
      ((IDialogUI)pageUI).setTitle( Messages.FILTER_DIALOG_TITLE );
    }
    _filter = filter;
    // When the preferences say the filter is always enabled, no enabled checkbox is built;
    // addAllControls then writes true to the enabled key, and updateEnabledState skips the
    // container toggle.
    _bAddEnabledCheckbox = !filter.getPreferences().isFilterAlwaysEnabled();
    // Kept as given: null means no sections, and null elements are skipped by
    // addToFiltersContainer.
    _aSections = aSections;
  }

  ////////////////////////////////////////////////////////////////
  // Inner Types
  //

  /** Listens on updates from the dependent editors */
  private final class UpdateStateListener implements IParasoftPropertyChangeListener {
    public void propertyChange( ParasoftPropertyChangeEvent event ) {
      // Any watched checkbox change recomputes enablement for every master and dependent in the
      // map, not only the editors tied to the changed checkbox.
      updateEnabledState();
    }
  }

  /**
   * Interface used to display filter properties using sections.
   */
  public interface IFilterPropertiesSection {
    /**
     * Returns unique key of the section.
     * @return unique key of the section
     */
    String getKey();

    /**
     * Returns user-friendly name of the section.
     * @return user-friendly name of the section
     */
    String getName();

    /**
     * Checks if property with given key belongs to this section.
     * @param sKey the key to check
     * @return <code>true</code> if given property belongs to this section, <code>false</code> otherwise
     */
    boolean containsProperty( String sKey );
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  //

  private static final String FILTER_TYPE_CONTAINER_KEY = "FILTER_TYPE_CONTAINER_KEY";

  ////////////////////////////////////////////////////////////////
  // Fields
  //

  /** Main check box used to enable filter */
  private IXCheckBox _filterEnabledEditor = null;

  /** Parent editor - contains all property editors */
  private IXContainer _filtersContainer = null;

  /** Contains mappings between editor and it's dependencies */
  private final Map<IXCheckBox, List<IXEditor>> _xEditorsDependenciesMap = new HashMap<IXCheckBox, List<IXEditor>>();
  /** Contains mapping between editor ID and it's enabled state */
  private final Map<String, Boolean> _xEditorEnablementMap = new HashMap<String, Boolean>();

  /** Filter wrapper */
  private PreferencesBasedPropertyFilter _filter;

  /** Indicates if the check box used to enable and disable filter is displayed */
  private final boolean _bAddEnabledCheckbox;
  /** Checkbox state change guards */
  private final List<GroupGuardListener> _groupGuardListeners = new ArrayList<GroupGuardListener>();
  /** Filter sections */
  private final IFilterPropertiesSection[] _aSections;
  /** Map section keys to section containers */
  private final Map<String, IXContainer> _sectionContainers = new HashMap<String, IXContainer>();

  /** Used to lock ui updates synchronize to this object */
  private static final Object LOAD_MUTEX = new Object();

  ////////////////////////////////////////////////////////////////
  // API
  //

  /**
   * @see com.ellelia.xtest.common.ui.xeditors.page.XControlsPage#addAllControls()
   */
  @Override
  public void addAllControls() {
    // create main editor of the filter
    if( _bAddEnabledCheckbox ) {
      // The enabled flag uses the page-prefixed key, so each filter keeps its own on/off state in
      // the store.
      String sKey = getPropertyKey( "filter.property.enabled" );
      _filterEnabledEditor = _xEditorsFactory.createCheckBox( sKey, Messages.FILTER_ENABLED );
      // Toggling this box reruns updateEnabledState, which enables or disables the whole filters
      // container.
      _filterEnabledEditor.addPropertyChangeListener( new UpdateStateListener() );
    } else {
      // Without the checkbox, the stored flag is forced to true on every addAllControls call, so
      // the filter always counts as enabled.
      _preferenceStore.setValue( getPropertyKey( "filter.property.enabled" ), true );
    }

    // The container must exist before the property loop, because addToFiltersContainer adds
    // editors to it and nests section containers inside it.
    _filtersContainer = _xEditorsFactory.createContainer( FILTER_TYPE_CONTAINER_KEY,
                                                          Messages.PROPERTIES_FILTERS_GROUP_LABEL );

    // Editor building runs under the same lock that updatePropertiesState takes, so building and
    // refreshing nested labels never overlap; the lock is static, so it is shared by every page of
    // this class.
    synchronized( LOAD_MUTEX ) {
      // The order of the returned properties decides the order in which editors appear in their
      // containers.
      FilterableProperty[] aProperties = _filter.getAllProperties();
      for( FilterableProperty filterableProperty : aProperties ) {
        // The type checks run in a fixed order, and the first matching branch decides the editor.
        if( (Object)filterableProperty instanceof StringFilterableProperty ) {
          StringFilterableProperty stringProperty = (StringFilterableProperty)(Object)filterableProperty;
          processStringProperty( stringProperty );
        }
        else if( filterableProperty instanceof IntFilterableProperty ) {
          IntFilterableProperty intProperty = (IntFilterableProperty)filterableProperty;
          processIntProperty( intProperty );
        }
        else if( (Object)filterableProperty instanceof RadioFilterableProperty ) {
          RadioFilterableProperty radioProperty = (RadioFilterableProperty)(Object)filterableProperty;
          processRadioProperty( radioProperty );
        }
        else if( (Object)filterableProperty instanceof NestedCheckboxFilterableProperty ) {
          NestedCheckboxFilterableProperty nestedCheckboxProperty = (NestedCheckboxFilterableProperty)(Object)filterableProperty;
          processNestedCheckboxProperty( nestedCheckboxProperty );
        }
        else if( (Object)filterableProperty instanceof MultiCheckboxFilterableProperty ) {
          MultiCheckboxFilterableProperty multiCheckboxProperty = (MultiCheckboxFilterableProperty)(Object)filterableProperty;
          processMultiCheckboxProperty( multiCheckboxProperty );
        }
        else {
          // Any other property type becomes a plain checkbox bound to its prefixed key.
          String sKey = getPropertyKey( filterableProperty.getKey() );
          IXCheckBox fieldEditor = _xEditorsFactory.createCheckBox( sKey, filterableProperty.getName() );
          // Sections are matched on the raw property key, while the editor id uses the prefixed
          // key.
          addToFiltersContainer( filterableProperty.getKey(), fieldEditor );
        }
      }
    }
    if( _bAddEnabledCheckbox ) {
      // The enabled checkbox is added before the filters container, so it is placed above it.
      addControl( _filterEnabledEditor );
    }

    addControl( _filtersContainer );
  }

  private void processMultiCheckboxProperty( final MultiCheckboxFilterableProperty multiCheckboxProperty ) {
    // A multi-checkbox property is placed by its own key, like any other property.
    IXContainer multiCheckboxContainer = createMultiCheckboxContainer( multiCheckboxProperty );
    addToFiltersContainer( multiCheckboxProperty.getKey(), multiCheckboxContainer );
  }

  private void processNestedCheckboxProperty( NestedCheckboxFilterableProperty nestedCheckboxProperty ) {
    // The ".container" suffix keeps the container id apart from the checkbox keys derived from the
    // same property key.
    IXContainer mainCheckboxContainer = _xEditorsFactory.createContainer( getPropertyKey( nestedCheckboxProperty.getKey() ) + ".container",
                                                                          nestedCheckboxProperty.getName() );
    String[] asCheckboxIds = nestedCheckboxProperty.getCheckboxIds();
    String[] asCheckboxLabels = nestedCheckboxProperty.getCheckboxLabels();
    String[][] asNestedCheckboxIds = nestedCheckboxProperty.getNestedCheckboxIds();
    String[][] asNestedCheckboxLabels = nestedCheckboxProperty.getNestedCheckboxLabels();

    // The nested ids, labels and keep-enabled flags are indexed in parallel as [i][j]; the flags
    // also give each nested checkbox its initial enabled state.
    boolean[][] abNestedOptionsKeepEnabled = nestedCheckboxProperty.getNestedOptionsKeepEnabled();

    final List<IXEditor> checkboxesThatCanBeUpdated = new ArrayList<IXEditor>();
    // the master checkboxes are guarded as one group
    List<IXCheckBox> masterKeepOneEnabledGroup = new ArrayList<IXCheckBox>();
    // All master checkboxes of this property share one guard listener, which is registered in
    // _groupGuardListeners so setFilter can pause it.
    GroupGuardListener masterGroupGuardListener = new GroupGuardListener( masterKeepOneEnabledGroup );
    _groupGuardListeners.add( masterGroupGuardListener );

    // The loop is bounded by the labels length but also indexes ids and the nested arrays, so
    // those arrays need at least as many rows as there are labels.
    for( int i = 0; i < asCheckboxLabels.length; i++ ) {
      final String sKey = nestedCheckboxProperty.getCheckboxKey( asCheckboxIds[i] );
      IXCheckBox masterCheckboxEditor = _xEditorsFactory.createCheckBox( getPropertyKey( sKey ), asCheckboxLabels[i] );

      masterKeepOneEnabledGroup.add( masterCheckboxEditor );
      masterCheckboxEditor.addPropertyChangeListener( masterGroupGuardListener );
      // A master change re-evaluates its nested dependents through updateEnabledState.
      masterCheckboxEditor.addPropertyChangeListener( new UpdateStateListener() );
      mainCheckboxContainer.add( masterCheckboxEditor );

      // A null row of nested ids means this master has no nested checkboxes, so no nested
      // container is created.
      if( asNestedCheckboxIds[i] != null ) {
        IXContainer nestedCheckboxContainer = _xEditorsFactory.createContainer( getPropertyKey( nestedCheckboxProperty.getKey() )
                                                                                + ".nestedcontainer",
                                                                                null );
        // One column per nested checkbox plus one for the trailing placeholder keeps them on one
        // row; for example, three nested boxes give four columns.
        nestedCheckboxContainer.setNumberOfColumns( asNestedCheckboxIds[i].length + 1 );
        mainCheckboxContainer.add( nestedCheckboxContainer );
        nestedCheckboxContainer.setGrabHorizontalSpace( false );

        List<IXCheckBox> nestedKeepOneEnabledGroup = new ArrayList<IXCheckBox>();
        GroupGuardListener nestedGroupGuardListener = new GroupGuardListener( nestedKeepOneEnabledGroup );
        _groupGuardListeners.add( nestedGroupGuardListener );

        for( int j = 0; j < asNestedCheckboxIds[i].length; j++ ) {
          final String sNestedKey = nestedCheckboxProperty.getCheckboxKey( asNestedCheckboxIds[i][j] );
          IXCheckBox nestedCheckboxFieldEditor = _xEditorsFactory.createCheckBox( getPropertyKey( sNestedKey ),
                                                                                  asNestedCheckboxLabels[i][j] );
          // This setting is made before addXEditorDependency records isEnabled, so a box disabled
          // here stays disabled even while its master is checked.
          nestedCheckboxFieldEditor.setEnabled( abNestedOptionsKeepEnabled[i][j] );

          // Nested boxes join a guard group only when that row's group flag is set; otherwise they
          // are unguarded.
          if( nestedCheckboxProperty.getNestedGroupKeepEnabled()[i] ) {
            // the nested checkboxes are guarded as one group
            nestedKeepOneEnabledGroup.add( nestedCheckboxFieldEditor );
            nestedCheckboxFieldEditor.addPropertyChangeListener( nestedGroupGuardListener );
          }

          // Each nested box depends on its own master, so unchecking the master disables every box
          // in that row.
          addXEditorDependency( masterCheckboxEditor, nestedCheckboxFieldEditor );
          // store only checkboxes that can be updated
          checkboxesThatCanBeUpdated.add( nestedCheckboxFieldEditor );
          nestedCheckboxContainer.add( nestedCheckboxFieldEditor );
        }
        // The blank label fills the extra column and takes the spare width, while the nested
        // container itself does not grab horizontal space.
        IXLabel placeholder = _xEditorsFactory.createLabel( getPropertyKey( nestedCheckboxProperty.getKey() )
                                                            + ".placeholder2", " " );
        nestedCheckboxContainer.add( placeholder );
        placeholder.setGrabHorizontalSpace( true );
      }
    }
    addToFiltersContainer( nestedCheckboxProperty.getKey(), mainCheckboxContainer );
    // when there is a need to refresh checkbox
    nestedCheckboxProperty.setLoadListener( new IPropertyFilterListener() {
      public void filterChanged() {
        // Refreshes only the nested checkboxes collected above; keys of other nested properties
        // are not in this list, so they are logged as not found and skipped.
        updatePropertiesState( checkboxesThatCanBeUpdated );
      }
    } );
  }

  private void processRadioProperty( RadioFilterableProperty radioProperty ) {
    IXContainer resTypeContainer = _xEditorsFactory.createContainer( getPropertyKey( radioProperty.getKey() )
                                                                     + ".container",
                                                                     radioProperty.getName() );
    // With two columns the radio buttons wrap two per row; for example, five options take three
    // rows.
    resTypeContainer.setNumberOfColumns( 2 );
    // Each option row supplies its first two strings to an EditorItem.
    EditorItem[] asOptions = toEditorItems( radioProperty.getOptions() );

    IXRadioGroup radioGroup = _xEditorsFactory.createRadioGroup( getPropertyKey( radioProperty.getKey() ),
                                                                 asOptions );
    int length = asOptions.length;
    for( int j = 0; j < length; j++ ) {
      // The buttons are added one by one to the container rather than adding the group as a single
      // editor; the loop assumes the group has at least one button per option.
      resTypeContainer.add( radioGroup.getRadioButtons()[j] );
    }
    addToFiltersContainer( radioProperty.getKey(), resTypeContainer );
  }

  private void processIntProperty( IntFilterableProperty intProperty ) {
    IXCheckBox fieldEditor = _xEditorsFactory.createCheckBox( getPropertyKey( intProperty.getKey() ),
                                                              intProperty.getName() );
    // The number is kept under a separate int-value key and starts with empty text.
    IXText valueFieldEditor = _xEditorsFactory.createText( getPropertyKey( intProperty.getIntValueKey() ), "" );
    // Attaches a range validator whose message falls back to a default when the property gives
    // none.
    bindPropertyValidator( intProperty, valueFieldEditor );
    // The text field is enabled only while its checkbox is ticked, via the dependency map.
    addXEditorDependency( fieldEditor, valueFieldEditor );
    fieldEditor.addPropertyChangeListener( new UpdateStateListener() );
    IXContainer intPropertyContainer = _xEditorsFactory.createContainer( getPropertyKey( intProperty.getKey() )
                                                                         + ".container",
                                                                         null );
    intPropertyContainer.setNumberOfColumns( 2 );
    intPropertyContainer.add( fieldEditor );
    intPropertyContainer.add( valueFieldEditor );
    addToFiltersContainer( intProperty.getKey(), intPropertyContainer );
  }

  private void processStringProperty( StringFilterableProperty stringProperty ) {
    IXEditor stringPropertyEditor = getStringFilterableFieldEditor( stringProperty );
    addToFiltersContainer( stringProperty.getKey(), stringPropertyEditor );
  }

  private static void bindPropertyValidator( IntFilterableProperty property, IXText valueFieldEditor ) {
    String sErrorMsg = property.getOutOfRangeMessage();
    // A null, empty or whitespace-only message is replaced by the default limit message.
    if( UString.isEmptyTrimmed( sErrorMsg ) ) {
      sErrorMsg = Messages.INCORRECT_RESOURCES_LIMIT_MESSAGE;
    }

    // Text outside the property's min..max bounds is reported with the chosen message.
    NumberRangeValidator validator = new NumberRangeValidator( valueFieldEditor,
                                                               sErrorMsg,
                                                               property.getMinValue(),
                                                               property.getMaxValue() );
    valueFieldEditor.setValidator( validator );
  }

  private IXContainer createMultiCheckboxContainer( final MultiCheckboxFilterableProperty multiCheckboxProperty ) {
    IXContainer multiCheckboxContainer = _xEditorsFactory.createContainer( getPropertyKey( multiCheckboxProperty.getKey() )
                                                                           + ".container",
                                                                           multiCheckboxProperty.getName() );

    // The id-to-editor map is shared by every validator in this container, so each validator can
    // read the state of all the boxes.
    final Map<String, IXCheckBox> checkboxIdToEditor = new HashMap<String, IXCheckBox>();
    String[] asCheckboxIds = multiCheckboxProperty.getCheckboxIds();
    String[] asCheckboxLabels = multiCheckboxProperty.getCheckboxLabels();

    for( int j = 0; j < asCheckboxIds.length; j++ ) {
      IXCheckBox fieldEditor = _xEditorsFactory.createCheckBox( getPropertyKey( multiCheckboxProperty.getCheckboxKey( asCheckboxIds[j] ) ),
                                                                asCheckboxLabels[j] );
      checkboxIdToEditor.put( asCheckboxIds[j], fieldEditor );
      // Each checkbox gets its own validator, but all of them compute the same result for the
      // whole group.
      fieldEditor.setValidator( new IXEditorValidator() {
        public XEditorValidatorResult validate( Object data ) {
          // The ids are reread on every validation, and an id with no mapped editor counts as
          // unchecked.
          String[] asCheckboxIdsInner = multiCheckboxProperty.getCheckboxIds();
          boolean[] abChecked = new boolean[asCheckboxIdsInner.length];
          for( int i = 0; i < asCheckboxIdsInner.length; i++ ) {
            IXCheckBox editor = checkboxIdToEditor.get( asCheckboxIdsInner[i] );
            abChecked[i] = editor != null ? editor.getValue() : false;
          }
          // The property decides validity: a null message means OK, and any non-null string
          // becomes an error result.
          String sMessage = multiCheckboxProperty.validate( abChecked );
          if( sMessage != null ) {
            return XEditorValidatorResult.createErrorResult( sMessage );
          }
          return XEditorValidatorResult.createOkResult();
        }
      } );
      multiCheckboxContainer.add( fieldEditor );
    }
    return multiCheckboxContainer;
  }

  /**
   * Creates editor for string property.
   * @param stringProperty the property the editor is created for
   * @return the created editor
   */
  protected IXContainer getStringFilterableFieldEditor( StringFilterableProperty stringProperty ) {
    // A string property uses the same checkbox-plus-text layout as an int property, but with no
    // validator on the text.
    IXCheckBox fieldEditor = _xEditorsFactory.createCheckBox( getPropertyKey( stringProperty.getKey() ),
                                                              stringProperty.getName() );
    IXText valueFieldEditor = _xEditorsFactory.createText( getPropertyKey( stringProperty.getStringValueKey() ), "" );
    addXEditorDependency( fieldEditor, valueFieldEditor );
    fieldEditor.addPropertyChangeListener( new UpdateStateListener() );
    IXContainer stringPropertyContainer = _xEditorsFactory.createContainer( getPropertyKey( stringProperty.getKey() )
                                                                            + ".container",
                                                                            null );
    stringPropertyContainer.setNumberOfColumns( 2 );
    stringPropertyContainer.add( fieldEditor );
    stringPropertyContainer.add( valueFieldEditor );
    return stringPropertyContainer;
  }

  /**
   * Creates editor for integer property.
   * @param intProperty the property the editor is created for
   * @return the created editor
   */
  protected IXContainer getIntFilterablePropertyFieldEditor( IntFilterableProperty intProperty ) {
    IXCheckBox fieldEditor = _xEditorsFactory.createCheckBox( getPropertyKey( intProperty.getKey() ),
                                                              intProperty.getName() );
    IXText valueFieldEditor = _xEditorsFactory.createText( getPropertyKey( intProperty.getIntValueKey() ), "" );
    // Unlike bindPropertyValidator, this passes the property's message as is, with no fallback for
    // an empty one.
    valueFieldEditor.setValidator( new NumberRangeValidator( valueFieldEditor,
                                                             intProperty.getOutOfRangeMessage(),
                                                             intProperty.getMinValue(),
                                                             intProperty.getMaxValue() ) );
    // Ties the text field's enabled state to the checkbox, as for string properties.
    addXEditorDependency( fieldEditor, valueFieldEditor );
    fieldEditor.addPropertyChangeListener( new UpdateStateListener() );
    IXContainer intPropertyContainer = _xEditorsFactory.createContainer( getPropertyKey( intProperty.getKey() )
                                                                         + ".container",
                                                                         null );
    intPropertyContainer.setNumberOfColumns( 2 );
    intPropertyContainer.add( fieldEditor );
    intPropertyContainer.add( valueFieldEditor );
    return intPropertyContainer;
  }

  /**
   * Adds given editor to the proper container. When no section contains the property,
   * the editor is added directly to the filters container.
   * @param sKey the key of the property to add
   * @param editor the editor to add
   */
  private void addToFiltersContainer( String sKey, IXEditor editor ) {
    // The filters container is the default target when there are no sections or no section claims
    // the key.
    IXContainer parentContainer = _filtersContainer;
    if( _aSections != null ) {
      // The first section that claims the key wins, and later sections are not checked.
      for( IFilterPropertiesSection aSection : _aSections ) {
        if( aSection != null && aSection.containsProperty( sKey ) ) {
          parentContainer = _sectionContainers.get( aSection.getKey() );
          // Section containers are created on first use, so sections without properties never
          // appear, and their order follows first use rather than array order.
          if( parentContainer == null ) {
            parentContainer = _xEditorsFactory.createContainer( aSection.getKey(), aSection.getName() );
            _filtersContainer.add( parentContainer );
            _sectionContainers.put( aSection.getKey(), parentContainer );
          }
          break;
        }
      }
    }
    // The editor is added to a section container or to the filters container, never to both.
    parentContainer.add( editor );
  }

  /**
   * Saves relation between editors.
   * @param fieldEditor - master checkbox
   * @param valueFieldEditor - slave value
   */
  private void addXEditorDependency( IXCheckBox fieldEditor, IXEditor valueFieldEditor ) {
    // One list per master, because a master such as a nested-checkbox master can govern several
    // dependents.
    if( !_xEditorsDependenciesMap.containsKey( fieldEditor ) ) {
      _xEditorsDependenciesMap.put( fieldEditor, new ArrayList<IXEditor>() );
    }

    _xEditorsDependenciesMap.get( fieldEditor ).add( valueFieldEditor );
    // Records the dependent's enabled state at registration, keyed by id; a later registration
    // with the same id overwrites it.
    _xEditorEnablementMap.put( valueFieldEditor.getId(), valueFieldEditor.isEnabled() );
  }

  @Override
  public void initialize() {
    // Aligns the dependents' enabled state with the current checkbox values when the page is
    // initialized.
    updateEnabledState();
  }

  /**
   * Sets new filter but keeps old configuration of the property filter page.
   * @param filter new value of the filter
   */
  public void setFilter( PreferencesBasedPropertyFilter filter ) {
    // Existing editors keep the ids built from the old filter's key; only later getPropertyKey
    // calls use the new filter's key.
    _filter = filter;
    // The guards are paused while the store is rebound so they do not react to value changes the
    // rebinding may cause, then they are resumed.
    setGuardListenersEnabled( false );
    super.setPreferenceStore( _filter.getPreferences().getStore() );
    setGuardListenersEnabled( true );
  }

  private void setGuardListenersEnabled( boolean bEnabled ) {
    Iterator<GroupGuardListener> listenersIterator = _groupGuardListeners.iterator();
    while( listenersIterator.hasNext() ) {
      GroupGuardListener listener = listenersIterator.next();
      // Every guard created for nested checkbox groups is switched together.
      listener.setEnabled( bEnabled );
    }
  }

  protected void updateEnabledState() {
    boolean bNeedUpdate = true;
    if( _bAddEnabledCheckbox ) {
      // When the enabled box is unchecked, the container is disabled and the loop is skipped, so
      // the dependents keep their previous states.
      boolean bFilterEnabled = _filterEnabledEditor.getValue();
      _filtersContainer.setEnabled( bFilterEnabled );
      bNeedUpdate = bFilterEnabled;
    }
    if( !bNeedUpdate ) {
      return;
    }

    // For each dependent, enabled = master checked AND recorded state. For example, a checked
    // master with a dependent recorded as disabled leaves it disabled, while an unchecked master
    // disables it regardless.
    for( Iterator<Map.Entry<IXCheckBox, List<IXEditor>>> itEntries = _xEditorsDependenciesMap.entrySet().iterator(); itEntries.hasNext(); ) {
      Map.Entry<IXCheckBox, List<IXEditor>> entry = itEntries.next();
      boolean bParentEnabled = entry.getKey().getValue();
      List<IXEditor> list = entry.getValue();
      for( Iterator<IXEditor> dependentEditorsIterator = list.iterator(); dependentEditorsIterator.hasNext(); ) {
        IXEditor iParasoftFieldEditor = dependentEditorsIterator.next();
        boolean bEnabled = bParentEnabled;
        // Dependents with no recorded state simply follow their master.
        if( bEnabled && _xEditorEnablementMap.containsKey( iParasoftFieldEditor.getId() ) ) {
          bEnabled = _xEditorEnablementMap.get( iParasoftFieldEditor.getId() );
        }
        iParasoftFieldEditor.setEnabled( bEnabled );
      }
    }
  }

  protected void updatePropertiesState( final List<IXEditor> updateCandidates ) {
    synchronized( LOAD_MUTEX ) {
      // Walks every property, but only nested checkbox properties are refreshed.
      FilterableProperty[] aProperties = _filter.getAllProperties();
      for( FilterableProperty property : aProperties ) {
        if( (Object)property instanceof NestedCheckboxFilterableProperty ) {
          NestedCheckboxFilterableProperty nestedCheckboxProperty = (NestedCheckboxFilterableProperty)(Object)property;
          String[][] asNestedCheckboxIds = nestedCheckboxProperty.getNestedCheckboxIds();
          String[][] asNestedCheckboxLabels = nestedCheckboxProperty.getNestedCheckboxLabels();
          boolean[][] abNestedOptionsKeepEnabled = nestedCheckboxProperty.getNestedOptionsKeepEnabled();

          for( int i = 0; i < asNestedCheckboxIds.length; i++ ) {
            String[] aIds = asNestedCheckboxIds[i];
            // Mirrors processNestedCheckboxProperty, where a null row produced no nested editors.
            if( aIds == null ) {
              // master checkbox without nested checkboxes
              continue;
            }
            for( int j = 0; j < aIds.length; j++ ) {
              String sKey = getPropertyKey( nestedCheckboxProperty.getCheckboxKey( aIds[j] ) );
              // Editors are searched only in the given candidates, by their prefixed key.
              IXEditor editor = findEditor( sKey, updateCandidates );

              if( editor == null ) {
                Logger.getLogger().warn( "Editor not found for key " + sKey );
                continue;
              }

              final String sLabel = asNestedCheckboxLabels[i][j];
              final boolean bEnabled = abNestedOptionsKeepEnabled[i][j];

              // Applies the current label and keep-enabled flag from the property's tables,
              // without checking the master checkbox.
              updateEditor( editor, sLabel, bEnabled );
            }
          }
        }
      }
    }
  }

  private static void updateEditor( final IXEditor editor, final String sLabel, final boolean bEnabled ) {
    // The change is handed to the UI thread instead of being applied on the calling thread; errors
    // are logged inside the runnable so they do not escape it.
    UUIApplication.get().runInUIThread( false, new Runnable() {
      public void run() {
        try {
          editor.setLabelText( sLabel );
          editor.setEnabled( bEnabled );
        } catch( Throwable thr ) {
          Logger.getLogger().error( thr );
        }
      }
    } );
  }

  private static IXEditor findEditor( String sKey, List<IXEditor> editors ) {
    for( IXEditor editor : editors ) {
      // Matches on the exact id and returns the first match, or null when none matches.
      if( editor.getId().equals( sKey ) ) {
        return editor;
      }
    }
    return null;
  }

  private String getPropertyKey( String sKey ) {
    // Every editor key is namespaced by the current filter's key, so pages for different filters
    // share a store without key clashes.
    return PropertyFilterPreferences.getPropertyKey( _filter.getPropertyFilterKey(), sKey );
  }

  private static EditorItem[] toEditorItems( String[][] options ) {
    // Each option row must have at least two entries: the first two are passed to EditorItem, and
    // any extra entries are ignored.
    EditorItem[] aResult = new EditorItem[options.length];
    for( int i = 0; i < aResult.length; i++ ) {
      aResult[i] = new EditorItem( options[i][0], options[i][1] );
    }
    return aResult;
  }
}
