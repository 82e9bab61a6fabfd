package com.ellelia.xtest.common.ui;

/**
 * <p>Labeling service interface for displaying execution units with
 * colours which can be replaced by custom color provider if it's set.</p>
 *
 * <p>NOTES:</p><ul>
 * <li>Implementations of this interface may not change the color objects
 * returned by methods from the customized color provider.</li>
 * </ul>
 */
public interface ICustomizableColorProvider extends IColorProvider
{
  /**
   * <p>Sets the color provider used for customizing the colors returned by this color provider.</p>
   * <p><strong>NOTE:</strong> Calls to this method can be ignored by the implementing color provider.</p>
   * @param colorProvider
   *   custom color provider to be used instead of this color provider,
   *   or <code>null</code> to remove the currently defined custom color provider
   */
  public abstract void setCustomColorProvider( IColorProvider colorProvider );
}
