/*
 * Supplies text, icons, tooltips and font style for each node of the configuration tree. A
 * provider node shows a label built from its protocol plus a state suffix, and a folder icon with
 * an overlay chosen by protocol. A folder shows its name. A config shows its name and an icon
 * chosen from its provider's protocol, its favourite status and its error state. It also gets the
 * lazy configuration's error message as a tooltip and bold text when the ConfigTreeInput reports
 * it active.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.ui.IFontDecorator;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.tree.ILabelProvider;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

public final class ConfigTreeLabelProvider implements ILabelProvider, IFontDecorator {

  private final ConfigTreeInput _treeInput;

  public ConfigTreeLabelProvider( ConfigTreeInput treeInput ) {
    this._treeInput = treeInput;
  }

  public String getTooltip( Object element ) {
    if( element instanceof ConfigNode ) {
      ConfigNode configNode = (ConfigNode)element;
      return getErrorMessage( configNode );
    }
    return null;
  }

  public String getText( Object element ) {
    // The label comes from the protocol. dtp becomes DTP, and any other protocol gets its first
    // letter upper-cased, so user gives User; team also gets the deprecated note.
    if( element instanceof ProviderNode ) {
      ProviderNode node = (ProviderNode)element;
      String sProtocol = node.getProvider().getProviderProtocol();
      StringBuilder sb = null;
      if( "dtp".equals( sProtocol ) ) {
        sb = new StringBuilder( sProtocol.toUpperCase() );
      } else {
        sb = new StringBuilder( sProtocol );
        char firstChar = sb.charAt( 0 );
        sb.setCharAt( 0, Character.toUpperCase( firstChar ) );
        if( "team".equals( sProtocol ) ) {
          sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_Deprecated );
        }
      }

      // At most one suffix is appended. Any state other than Loaded that is not listed here, such
      // as one still loading, shows the loading text.
      if( node.getState() == ProviderNode.NodeState.Disabled ) {
        sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_Disabled );
      } else if( node.getState() == ProviderNode.NodeState.NotAvailable ) {
        sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_NotAvailable );
      } else if( node.getState() == ProviderNode.NodeState.NoEngine ) {
        sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_NoEngineEnabled );
      } else if( node.getState() == ProviderNode.NodeState.NotSupportedEngine ) {        
        sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_NotSupportedEngineEnabled );
      } else if( node.getState() != ProviderNode.NodeState.Loaded ) {
        sb.append( ' ' ).append( Messages.ConfigTreeLabelProvider_Loading );
      }
      return sb.toString();
    } else if( element instanceof FolderNode ) {
      FolderNode folderNode = (FolderNode)element;
      return folderNode.getName();
    } else if( element instanceof ConfigNode ) {
      ConfigNode configNode = (ConfigNode)element;
      ITestConfiguration config = configNode.getConfig();
      String sLabel = config.getName();
      return sLabel;
    } else {
      return null;
    }
  }

  public IXTestImage getImage( Object element ) {
    final UCommonImageProvider provider = UCommonImageProvider.getInstance();
    final String sImageId = "folder.png";
    // All provider icons use folder.png and differ only by overlay. user and builtin have their
    // own overlays, and every other protocol, dtp included, gets the team overlay.
    if( element instanceof ProviderNode ) {
      ProviderNode node = (ProviderNode)element;
      if( isUser( node ) ) {
        return provider.getDecoratedImage(
            sImageId, new String[] { "decorations/user.png" } );
      }
      if( isBuiltin( node ) ) {
        return provider.getDecoratedImage(
            sImageId, new String[] { "decorations/builtin.png" } );
      }
      return provider.getDecoratedImage(
          sImageId, new String[] { "decorations/team.png" } );
    } else if( element instanceof FolderNode ) {
      return UCommonImageProvider.getInstance().getImage( sImageId );
    } else if( element instanceof ConfigNode ) {
      ConfigNode configNode = (ConfigNode)element;
      // A config with no ProviderNode above it falls through and gets no image.
      ProviderNode providerNode = configNode.getProvider();
      if( providerNode != null ) {
        String sProtocol = providerNode.getProvider().getProviderProtocol();
        boolean bFavorite = isFavouriteConfig( configNode );
        // A config counts as having an error when it is lazy and its error message is non-null;
        // the tooltip shows the same message.
        boolean bError = getErrorMessage( configNode ) != null;
        return UCommonImageProvider.getInstance().getConfigImage( sProtocol, bFavorite, 
            false, bError );
      }
    }
    return null;
  }

  private static boolean isFavouriteConfig( ConfigNode node ) {
    ConfigInfoManager configsManager = ConfigInfoManager.getInstance();
    // Wraps the config in a new ConfigInfo so that ConfigInfoManager can check it against its
    // favourites.
    ConfigInfo configInfo = new ConfigInfo( node.getConfig() );
    if( configsManager.isFavourite( configInfo ) ) {
      return true;
    }
    return false;
  }

  /**
   * Returns null for configurations that are not ILazyTestConfiguration, and getTooltip passes
   * that on as no tooltip.
   */
  private static String getErrorMessage( ConfigNode node ) {
    ITestConfiguration config = node.getConfig();
    if( config instanceof ILazyTestConfiguration ) {
      return ((ILazyTestConfiguration)config).getErrorMessage();
    }
    return null;
  }

  public int getFontStyle( Object element ) {
    if( element instanceof ConfigNode ) {
      ITestConfiguration config = ((ConfigNode)element).getConfig();
      if( this._treeInput.isActiveConfig( config ) ) {
        return 1; // bold for the active config
      }
    }

    // Every other node, and any config that is not active, uses style 0.
    return 0;
  }

  private static boolean isUser( ProviderNode node ) {
    ITestConfigurationDataProvider provider = node.getProvider();
    return "user".equals( provider.getProviderProtocol() );
  }

  private static boolean isBuiltin( ProviderNode node ) {
    ITestConfigurationDataProvider provider = node.getProvider();
    return "builtin".equals( provider.getProviderProtocol() );
  }

}
