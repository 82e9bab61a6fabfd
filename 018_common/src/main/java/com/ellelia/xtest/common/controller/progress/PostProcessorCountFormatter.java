/*
 * Reports post-processing progress as the counted item number alone and leaves out the base tick
 * text.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.nls.NLS;

public class PostProcessorCountFormatter extends ResultsProgressCountFormatter
{
  @Override
  protected String getMessage(String baseTickInfo, int items)
  {
    return NLS.getFormatted(Messages.PROCESSOR_FORMAT_IN_PROGRESS_NO_INPUTS, items);
  }
}
