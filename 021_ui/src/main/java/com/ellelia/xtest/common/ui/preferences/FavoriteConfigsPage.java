/*
 * Lets the user reorder and remove favorite configurations in a multi-selection list. initialize
 * fills the list from ConfigInfoManager's favorites. The Remove, Move Up and Move Down buttons
 * edit a copy of the list items and write it back with setItems. applyIsPressed saves the
 * resulting order to ConfigInfoManager. Each item's id is the configuration URL and its label is
 * the configuration name, and these two values are all that gets saved.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXList;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * UI component
 * Preference page for editing favorite configs.
 */
public class FavoriteConfigsPage extends XControlsPage {

  private IXList _configList = null;

  private static final String CONFIG_LIST_ID = "_config_list_id";
  private static final String MAIN_CONTAINER_ID = "_main_container_id";
  private static final String CONFIGS_CONTAINER_ID = "_configs_container_id";
  private static final String BUTTONS_CONTAINER_ID = "_buttons_container_id";
  private static final String MOVE_UP_BUTTON_ID = "_move_up_button_id";
  private static final String MOVE_DOWN_BUTTON_ID = "_move_down_button_id";
  private static final String REMOVE_BUTTON_ID = "_remove_button_id";

  /**
   * The store is null, and saving goes through ConfigInfoManager in applyIsPressed. The dialog UI
   * must also implement IXControlsPageUI, or the cast throws ClassCastException.
   */
  protected FavoriteConfigsPage(IDialogUIWithProgress preferencePageUI, IXEditorsFactory xEditorsFactory) {
    super((IParasoftPreferenceStore)null, (IXControlsPageUI)preferencePageUI, xEditorsFactory);
  }

  /**
   * @see XControlsPage#addAllControls()
   */
  public void addAllControls() {
    final IXEditorsFactory editorsFactory = getEditorsFactory();
    
    _configList = editorsFactory.createList(CONFIG_LIST_ID);
    _configList.setGrabHorizontalSpace(true);
    _configList.setGrabVerticalSpace(true);
    _configList.setMultiSelection(true);
    
    // Two columns hold the list container and the button container, added in that order. The
    // columns are not forced to equal width.
    final IXContainer mainContainer = editorsFactory.createContainer(MAIN_CONTAINER_ID, null);
    mainContainer.setGrabHorizontalSpace(true);
    mainContainer.setGrabVerticalSpace(true);
    mainContainer.setNumberOfColumns(2);
    mainContainer.setColumnsEqualWidth(false);
    
    final IXContainer configsContainer = editorsFactory.createContainer(CONFIGS_CONTAINER_ID, null);
    configsContainer.setGrabHorizontalSpace(true);
    configsContainer.setGrabVerticalSpace(true);
    
    final IXContainer buttonsContainer = editorsFactory.createContainer(BUTTONS_CONTAINER_ID, null);
    buttonsContainer.setGrabHorizontalSpace(false);
    buttonsContainer.setVerticalAlignment(0);
    
    mainContainer.add(configsContainer);
    mainContainer.add(buttonsContainer);
    
    configsContainer.add(_configList);
    
    createButtons(buttonsContainer);
    
    addControl(mainContainer);
    
  }
  
  /**
   * @see XControlsPage#initialize()
   */
  public void initialize() {
    // Replaces the list items each time it runs. The first three favorites get the run-shortcut
    // image variant.
    _configList.setItems(getInitialFavorites());
  } 
  
  private void createButtons(IXContainer buttonsContainer) {
    final IXEditorsFactory editorsFactory = getEditorsFactory();
    
    final IXButton moveUpButton = editorsFactory.createButton(MOVE_UP_BUTTON_ID, Messages.FavoriteConfigsPage_MoveUpLabel);
    final IXButton moveDownButton = editorsFactory.createButton(MOVE_DOWN_BUTTON_ID, Messages.FavoriteConfigsPage_MoveDownLabel);
    final IXButton removeButton = editorsFactory.createButton(REMOVE_BUTTON_ID, Messages.FavoriteConfigsPage_RemoveLabel);
    
    moveUpButton.setGrabHorizontalSpace(true);
    moveUpButton.registerButtonListener(new IXButtonListener() {
      /**
       * @see IXButtonListener#changePressed()
       */
      public String changePressed() {
        int[] selectionIndices = _configList.getSelectionIndices();
        if (UArrays.isEmpty(selectionIndices)) {
          return null;
        }
        // Treats selectionIndices[0] as the topmost selected row, which holds when the indices
        // arrive in ascending order. If that row is already row 0, the whole move is refused so
        // the selected block keeps its shape.
        int firstIndex = selectionIndices[0];
        if(firstIndex <= 0) {
          return null;
        }
        List<EditorItem> items = getCurrentItems();
        // Going top-down, each selected item moves above its neighbour. For A,B,C,D with rows 1
        // and 2 selected, this gives B,A,C,D and then B,C,A,D, and the selection becomes rows 0
        // and 1.
        for (int index = 0; index < selectionIndices.length; index++) {
          moveItem(selectionIndices[index], selectionIndices[index] - 1, items);
          selectionIndices[index]--;
        }
        // The edited copy replaces the list contents, then the shifted indices reselect the same
        // items.
        _configList.setItems(items);
        _configList.setSelection(selectionIndices);
        
        return null;
      }
    });
    
    moveDownButton.setGrabHorizontalSpace(true);
    moveDownButton.registerButtonListener(new IXButtonListener() {
      /**
       * @see IXButtonListener#changePressed()
       */
      public String changePressed() {
        int[] selectionIndices = _configList.getSelectionIndices();
        if (UArrays.isEmpty(selectionIndices)) {
          return null;
        }
        int lastIndex = selectionIndices[selectionIndices.length - 1];
        // The move is refused when the bottom selected row is already the last item.
        if(lastIndex >= _configList.getItems().size() - 1) {
          return null;
        }
        List<EditorItem> items = getCurrentItems();
        // Moves go bottom-up so no item shifts twice. For A,B,C,D with rows 1 and 2 selected, row
        // 2 moves first (A,B,D,C), then row 1 (A,D,B,C), and the selection becomes rows 2 and 3.
        // Going top-down would move B into slot 2 and then again into slot 3.
        for (int index = selectionIndices.length - 1; index >= 0; index--) {
          moveItem(selectionIndices[index], selectionIndices[index] + 1, items);
          selectionIndices[index]++;
        }
        _configList.setItems(items);
        _configList.setSelection(selectionIndices);
        
        return null;
      }
    });
    
    removeButton.setGrabHorizontalSpace(true);
    removeButton.registerButtonListener(new IXButtonListener() {
      /**
       * @see IXButtonListener#changePressed()
       */
      public String changePressed() {
        int[] selectionIndices = _configList.getSelectionIndices();
        if (UArrays.isEmpty(selectionIndices)) {
          return null;
        }
        removeIndices(selectionIndices);
        return null;
      }
    });
    
    // Buttons are added in the order Remove, Move Up, Move Down, which differs from the order they
    // are created in.
    buttonsContainer.add(removeButton);
    buttonsContainer.add(moveUpButton);
    buttonsContainer.add(moveDownButton);
    
  }
  
  private void removeIndices(int[] selectionIndices) {
    List<EditorItem> items = getCurrentItems();
    // Removal runs from the highest index down so earlier removals do not shift the indices still
    // pending. For rows 0 and 2 of A,B,C, it removes C and then A, leaving B; ascending order
    // would ask for index 2 on a two-item list. The int argument makes List.remove work by
    // position.
    for (int index = selectionIndices.length - 1; index >= 0; index--) {
      items.remove(selectionIndices[index]);
    }
    _configList.setItems(items);
  }
  
  private static void moveItem(int indexFrom, int indexTo, List<EditorItem> items) {
    // Removing first and then inserting at indexTo is correct for adjacent moves. Moving 1 to 0 in
    // A,B,C removes B and inserts it at the front, giving B,A,C.
    EditorItem item = items.remove(indexFrom);
    items.add(indexTo, item);
  }
  
  private List<EditorItem> getCurrentItems() {
    // Edits happen on a new ArrayList and reach the list only through setItems.
    List<EditorItem> result = new ArrayList<EditorItem>();
    result.addAll(_configList.getItems());
    return result;
  }
  
  private static List<EditorItem> getInitialFavorites() {
    List<EditorItem> result = new ArrayList<EditorItem>();
    List<ConfigInfo> favorites = ConfigInfoManager.getInstance().getFavorites();
    for (ConfigInfo configInfo : favorites) {
      String sConfigUrl = configInfo.getUrl();
      String sProtocol = new ConfigurationUrl(sConfigUrl).getProtocol();
      // True only for the first three items, because result holds 0, 1 or 2 entries while they are
      // built. It selects the image variant for those entries.
      boolean bRun = result.size() < 3; // Count shortcuts
      // A favorite with an error message gets the error image variant.
      boolean bError = configInfo.getErrorMessage() != null;
      IXTestImage image = UCommonImageProvider.getInstance().getConfigImage(sProtocol, false, bRun, bError);
      EditorItem item = new EditorItem(sConfigUrl, configInfo.getName(), image);
      result.add(item);
    }
    return result;
  }
 
  /**
   * @see XControlsPage#applyIsPressed()
   */
  @Override
  public void applyIsPressed() {
    // The base apply runs before the favorites are saved.
    super.applyIsPressed();
    ConfigInfoManager.getInstance().setFavorites(getEditedFavorites());
  }

  private List<ConfigInfo> getEditedFavorites() {
    List<ConfigInfo> result = new ArrayList<ConfigInfo>();
    List<EditorItem> items = _configList.getItems();
    for (EditorItem item : items) {
      // Only the id (the configuration URL) and the label are carried over, in the current list
      // order.
      ConfigInfo configInfo = new ConfigInfo(item.getId(), item.getLabel());
      result.add(configInfo);
    }
    return result;
  }
  
}
