package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.Map;

/**
 * Updates selection in given combo box based on value given in map. When label clicked, value returned from map is
 * selected. This class can be used in situation that combo box contains only labels, stores in
 * preferences only values and those labels and values are not equal.
 * <p>
 * For example when in combo there are labels: Don't care, On, Off and in properties: null, true, false, this class will
 * translate name of clicked label to proper boolean value. When property will be changed, value will be updated to label
 * basing on provided mapping.
 */
public class LabelValueComboSelectionListener implements ISelectionChangedListener, IParasoftPropertyChangeListener {

  /**
   * Maps a combo label to the value to select; returning null means no mapping, and the listener
   * then leaves the selection unchanged.
   */
  public interface IValueProvider {
    String getValue(String sLabel);
  }

  /**
   * Editor on which selection listener is registered.
   */
  private final IXComboBox _editor;

  private final IValueProvider _valueProvider;

  /**
   * Labels missing from the map yield null, so selecting them changes nothing.
   */
  public LabelValueComboSelectionListener(IXComboBox editor, Map<String, String> labelValueMap) {
    this(editor, new MapValueProvider(labelValueMap));
  }

  public LabelValueComboSelectionListener(IXComboBox editor, IValueProvider valueProvider) {
    _editor = editor;
    _valueProvider = valueProvider;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    Object source = event.getSource();
    // Identity check: events from any other editor are ignored, even if they carry equal data.
    if (source != null && source == _editor) {
      ISelection sel = event.getSelection();
      Object[] aSelection = sel.getSelectedElementsArray();

      if (aSelection != null && aSelection.length > 0) {
        // Only the first selected element is used; a non-String element fails with
        // ClassCastException here.
        String sSelectedValue = (String)aSelection[0];
        String sValue = _valueProvider.getValue(sSelectedValue);
        if(sValue == null){
          return;
        }
        _editor.setSelected(sValue);
      }
    }
  }

  @Override
  public void propertyChange(ParasoftPropertyChangeEvent event) {
    Object source = event.getSource();
    // Same identity filter as selectionChanged, so one listener instance serves exactly one combo.
    if (source != null && source == _editor) {
      Object sNewValue = event.getNewValue();
      // Non-String new values, including null, are ignored rather than mapped.
      if (!(sNewValue instanceof String)) {
        return;
      }

      String sMappedValue = _valueProvider.getValue((String)sNewValue);
      if(sMappedValue == null){
        return;
      }
      
      _editor.setSelected(sMappedValue);
    }
  }
  
  private static final class MapValueProvider implements IValueProvider{
    private final Map<String, String> _labelValueMap;
    
    private MapValueProvider(Map<String, String> labelValueMap){
      _labelValueMap = labelValueMap;
    }

    @Override
    public String getValue(String sLabel){
      return _labelValueMap.get(sLabel);
    }
    
  }
}
