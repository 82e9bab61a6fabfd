package com.ellelia.xtest.common.base.nls;

import com.ellelia.xtest.common.base.nls.loaders.IntlResourceProvider;

import java.net.URL;

/**
 * Gives the localized variant of the resources held in one folder, e.g. images.
 */
public class LocalizedResourcesProvider {

  private final String _sBaseDir;
  private final IntlResourceProvider _provider;

  /**
   * @param sBaseDir folder of the resources, e.g. <code>/a/b/img/</code>
   * @param loaders loaders that give access to the resources
   */
  protected LocalizedResourcesProvider(String sBaseDir, IntlResourceProvider.IResourceLoader... loaders) {
    _sBaseDir = sBaseDir;
    // The provider gets no suffixes of its own; getLocalizedURL passes them on each call, so each
    // lookup reads the current locale.
    _provider = new IntlResourceProvider(new String[0], loaders);
  }

  /**
   * Gives the URL of the localized variant of the resource, the not localized one if there is no
   * localized one, or <code>null</code> if the resource does not exist.
   * @param sName resource name, e.g. <code>chart.png</code>
   */
  protected URL getLocalizedURL(String sName) {
    int dot = sName.lastIndexOf('.');
    // No dot, or only a leading dot, keeps the whole name as the base with an empty extension;
    // chart.png gives chart and .png.
    String sBase = (dot > 0) ? sName.substring(0, dot) : sName;
    String sExt = (dot > 0) ? sName.substring(dot) : "";
    String[] asSuffixes = IntlUtil.getIntlSuffixes(IntlUtil.getLocale(), IntlUtil.SUPPORTED_LOCALES, sExt, true);
    return _provider.getUrl(_sBaseDir + sBase, asSuffixes);
  }
}
