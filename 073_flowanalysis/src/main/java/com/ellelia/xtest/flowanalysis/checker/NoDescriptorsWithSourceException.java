/*
 * Presentation failure raised when no descriptor carries a source range or a description; its
 * message is fixed and takes no arguments.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

public class NoDescriptorsWithSourceException extends PresentationException {
  private static final long serialVersionUID = -4734609418340015359L;

  public NoDescriptorsWithSourceException() {
    super("None of the descriptors has either source range or description."); //$NON-NLS-1$
  }
}
