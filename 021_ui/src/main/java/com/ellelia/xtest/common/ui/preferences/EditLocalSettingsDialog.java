/*
 * Shows local settings text in a single text area and holds the edited result. The caller sets the
 * starting text with setInitialText, then calls open. addAllControls creates the area and attaches
 * a validator, initialize copies _sValue into the area, and okIsPressed copies the area back into
 * _sValue, which getValue returns. The validator parses the text as '='-separated properties,
 * checks them against the preferences of the UI service context and reports the first problem it
 * finds as a warning.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXTextArea;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Properties;

public class EditLocalSettingsDialog extends XControlsPage {
 
  private final IDialogUIWithProgress _dialogUI;
  
  private IXTextArea _textArea = null;
  
  /**
   * The initial value of text area provided by user.
   */
  private String _sValue = null;
  
  private TextAreaValidator _textAreaValidator = null;
  
  private static final String _LOCALSETTINGS_EDITOR_GROUP = "localsettings.editor.group";
  private static final String _LOCALSETTINGS_EDITOR_AREA =  "localsettings.editor.area";
  
  public EditLocalSettingsDialog(IParasoftPreferenceStore store, IDialogUIWithProgress dialogUI, IXEditorsFactory xEditorsFactory) {
    super(store, dialogUI, xEditorsFactory);
    _dialogUI = dialogUI;
    
    _dialogUI.setInitialSize(400, 500);
  }
  
  /**
   * Call this before initialize runs, because initialize copies this text into the area.
   */
  public void setInitialText(String sText) {
    _sValue = sText;
  }
  
  public boolean open() {
    return _dialogUI.open();
  }
  
  /**
   * @see XControlsPage#addAllControls()
   */
  @SuppressWarnings("boxing")
  public void addAllControls() {
    IXContainer container = _xEditorsFactory.createContainer(_LOCALSETTINGS_EDITOR_GROUP, null);
    container.setGrabVerticalSpace(true);
    container.setGrabHorizontalSpace(true);
    _textArea = _xEditorsFactory.createTextArea(_LOCALSETTINGS_EDITOR_AREA);
    
    _textAreaValidator = new TextAreaValidator();
    _textArea.setValidator(_textAreaValidator);
    container.add(_textArea);
    addControl(container);
  }
  
  /**
   * @see XControlsPage#initialize()
   */
  public void initialize() {
    super.initialize();

    // Relies on addAllControls having already created _textArea. The base initialization runs
    // first.
    _textArea.setValue(_sValue);
  }
  
  /**
   * @see XControlsPage#okIsPressed()
   */
  @Override
  public void okIsPressed() {
    super.okIsPressed();
    
    // Only OK stores the area's text; without it, _sValue keeps the initial text.
    _sValue = _textArea.getValue();
  }
  
  public String getValue() {
    return _sValue;
  }
  
  /**
   * Returns {@link Properties}.
   * @return the local settings
   */
  public static Properties getLocalSettings(String sText) {
    // Parses sText as properties with '=' between key and value. An IOException is logged and
    // turned into null, which the validator reports as unparseable. The reader is closed in
    // finally on both paths.
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new StringReader(sText));    
     
      return PropertiesUtil.loadProperties(reader, '=');
      
    } catch (IOException e) {
      Logger.getLogger().error(e);
      return null;
    } finally {
      UIO.close(reader);
    }   
    
  }
  
  /**
   * Checks run in a fixed order: unknown keys, then unknown values, then values needing trimming.
   * Only the first failing category produces a warning, and it names just that category's first
   * entry.
   */
  private final static class TextAreaValidator implements IXEditorValidator {

    @SuppressWarnings("cast")
    public XEditorValidatorResult validate(Object data) {
      // Non-string data gets the same warning as text that fails to parse.
      if (!(data instanceof String)) {
        return XEditorValidatorResult.createWarningResult(Messages.EditLocalSettingsDialog_CanNotParseSettings);
      }
      
      String sValue = (String) data;
      
      // Blank or whitespace-only text is accepted without parsing.
      if (UString.isEmptyTrimmed(sValue)) {
        return XEditorValidatorResult.createOkResult();
      }
      
      Properties ideLocalSettings = getLocalSettings(sValue);
      if (ideLocalSettings == null) {
        return XEditorValidatorResult.createWarningResult(Messages.EditLocalSettingsDialog_CanNotParseSettings);
      }
      
      // Validation uses the preferences of the shared UI service context, not the store passed to
      // the dialog.
      LocalSettingsValidatorUtil.ValidationResults validationResults = LocalSettingsValidatorUtil.validate(UIServiceContext.get().getPreferences(), ideLocalSettings);
      
      Collection<LocalSettingsValidator.ValidationResult> incorrectKeys = validationResults.get(LocalSettingsValidator.ValidationStatus.UnknownKey);
      if (incorrectKeys != null && incorrectKeys.size() > 0) {
        return XEditorValidatorResult.createWarningResult(NLS.getFormatted(Messages.EditLocalSettingsDialog_UnknownKey, prepareLocalSettings(incorrectKeys, 1)));  
      }
      
      Collection<LocalSettingsValidator.ValidationResult> incorrectValues = validationResults.get(LocalSettingsValidator.ValidationStatus.UnknownValue);
      if (incorrectValues != null && incorrectValues.size() > 0) {
        
        LocalSettingsValidator.ValidationResult validationResult = incorrectValues.iterator().next();
        String sCustomMessage = validationResult.getCustomMessage();
        
        // A non-blank custom message from the first unknown-value result replaces the standard
        // text. For example, "Bad mode" with the entry mode=x gives "Bad mode: mode=x".
        if (sCustomMessage != null && UString.isNonEmptyTrimmed(sCustomMessage)) {
          String sMessage = sCustomMessage + ":" + prepareLocalSettings(incorrectValues, 1);
          return XEditorValidatorResult.createWarningResult(sMessage);
        }
        
        return XEditorValidatorResult.createWarningResult(NLS.getFormatted(Messages.EditLocalSettingsDialog_UnknownValue, prepareLocalSettings(incorrectValues, 1)));                
      }
      
      Collection<LocalSettingsValidator.ValidationResult> valuesWithSpaces = validationResults.get(LocalSettingsValidator.ValidationStatus.ValueNeedsTrimming);
      if (valuesWithSpaces != null && valuesWithSpaces.size() > 0) {
        return XEditorValidatorResult.createWarningResult(NLS.getFormatted(Messages.EditLocalSettingsDialog_ValueNeedsTrimming, prepareLocalSettings(valuesWithSpaces, 1)));        
      }
      
      return XEditorValidatorResult.createOkResult();
    }

    /**
     * Lists up to maxCount results as " key=value" pieces joined by commas. With maxCount 2 and
     * the results a=1, b=2 it returns " a=1, b=2"; with maxCount 1 it returns only " a=1". An
     * empty collection gives "".
     */
    private static String prepareLocalSettings(Collection<LocalSettingsValidator.ValidationResult> localSettings, int maxCount) {
      StringBuffer sb = new StringBuffer();
      
      boolean bAppendComma = false;
      
      int count = 0;
      for (LocalSettingsValidator.ValidationResult result : localSettings) {
        
        if (count >= maxCount) {
          break;
        }
        
        count++;
        
        if (bAppendComma) { 
          sb.append(",");
        }
      
        sb.append(" ");
        sb.append(result.getKey());
        sb.append("=");
        sb.append(result.getValue());
        
        bAppendComma = true;
      }      
      return sb.toString();
    }
    
  }
 

}
