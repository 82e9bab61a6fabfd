package com.ellelia.xtest.services.api.license;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that sort of reflects the obligations/dependencies(compatible version, edition, product version) for whole product or for one of it's controller.
 * It can be used to describe features and capabilities of tools that require a license.
 */
public class LicenseDefinition {

  private final LicenseControllerInfo _licControllerInfo;
  private final LicenseControllerInfo[] _aCompatibleVersions;
  private final LicenseEdition[] _aAllEditions;
  private final LicenseEdition[] _aLegacyEditions;
  private final LicenseFeature _mainFeature;
  private final LicenseFeature[] _aAllFeatures;
  private final String _sControllerId;
  private final File _installDir;

  /**
   * @param licControllerInfo
   * @param aCompatibleVersions
   * @param aAllEditions - virtual editions (e.g. Policy Center for dependency on Policy Center)
   * @param aLegacyEditions - legacy editions (e.g. Server, Desktop, CSTD)
   * @param mainFeature
   * @param aAllFeatures
   * @param sControllerId
   * @param installDir
   */
  public LicenseDefinition( LicenseControllerInfo licControllerInfo, LicenseControllerInfo[] aCompatibleVersions, LicenseEdition[] aAllEditions,
                            LicenseEdition[] aLegacyEditions,
                            LicenseFeature mainFeature, LicenseFeature[] aAllFeatures,
                            String sControllerId, File installDir ) {
    // Arrays are stored as given, not copied, and the getters return the same arrays, so changes
    // by either side are visible to both.
    _licControllerInfo = licControllerInfo;
    _aCompatibleVersions = aCompatibleVersions;
    _installDir = installDir;
    _sControllerId = sControllerId;
    _aAllEditions = aAllEditions;
    _aLegacyEditions = aLegacyEditions;
    _mainFeature = mainFeature;
    // Feature list is rebuilt with the main feature first and duplicates of it removed;
    // getAllFeatures relies on that order.
    _aAllFeatures = createOrderedFeaturesArray( mainFeature, aAllFeatures );
  }
  
  /**
   * Editions that exists in the product.
   * 
   * @return array with editions
   */
  public LicenseEdition[] getAllEditions() {
    return _aAllEditions;
  }

  /**
   * Editions that were earlier licensed for the product.
   * 
   * @return array with legacy editions
   */
  public LicenseEdition[] getLegacyEditions() {
    return _aLegacyEditions;
  }
  
  /**
   * @return main license feature
   */
  public LicenseFeature getMainFeature() {
    return _mainFeature;
  }

  /**
   * Features that can be enabled while running tools.
   * 
   * @return all available license features
   */
  public LicenseFeature[] getAllFeatures() {
    return _aAllFeatures;
  }
  
  /**
   * Info of the controller that defined this license definition.
   * 
   * @return controller info or null for whole product
   */
  public LicenseControllerInfo getLicenseControllerInfo() {
    return _licControllerInfo;
  }
  
  /**
   * Versions that are compatible with current one.
   * Stated explicitly for better efficiency.
   * 
   * @return array with compatible versions
   */
  public LicenseControllerInfo[] getCompatibleVersions() {
    return _aCompatibleVersions;
  }
  
  /**
   * @return controller id.
   */
  public String getControllerId() {
    return _sControllerId;
  }

  /**
   * @return controller name
   */
  public String getControllerName() {
    // Needs a controller info; with the null whole-product case this throws NullPointerException.
    return _licControllerInfo.getName();
  }

  /**
   * @return location of the controller
   */
  public File getInstallDir() {
    return _installDir;
  }

  /**
   * Create ordered list of features where first element is product main feature.
   * 
   * @param mainFeature
   * @param aFeatures
   * @return LicenseFeature[]
   */
  public static final LicenseFeature[] createOrderedFeaturesArray( LicenseFeature mainFeature,
                                                                   LicenseFeature[] aFeatures ) {
    // The main feature is added unchecked, so a null main feature sits first in the result.
    List<LicenseFeature> orderedList = new ArrayList<LicenseFeature>();
    orderedList.add( mainFeature );
    for( LicenseFeature aFeature : aFeatures ) {
      // Drops nulls and any feature equal to or named like the main one; other duplicates are
      // kept. Example: main A with [B, null, A, C] gives [A, B, C]. With a null main feature, any
      // non-null element throws NullPointerException.
      if( aFeature != null && !aFeature.equals( mainFeature ) && !aFeature.getName().equals( mainFeature.getName() ) ) {
        orderedList.add( aFeature );
      }
    }
    // Presized array, so toArray fills and returns this same instance.
    LicenseFeature[] aFeaturesArray = new LicenseFeature[orderedList.size()];
    return orderedList.toArray( aFeaturesArray );
  }

}
