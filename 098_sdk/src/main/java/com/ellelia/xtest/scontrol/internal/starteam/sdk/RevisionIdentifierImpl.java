/*
 * Adapts an SDK revision identifier to IRevisionIdentifier and exposes only its repository ID
 * string. That string is read from the SDK object on every call.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IRevisionIdentifier;
import com.starbase.starteam.RevisionIdentifier;

public class RevisionIdentifierImpl implements IRevisionIdentifier {

  private final RevisionIdentifier _revisionIdentifier;

  public RevisionIdentifierImpl(RevisionIdentifier revisionIdentifier_) {
    _revisionIdentifier = revisionIdentifier_;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getRepositoryID() {
    return _revisionIdentifier.getRepositoryID();
  }
}
