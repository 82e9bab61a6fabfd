package com.ellelia.jtest.parser.api.java;

import java.util.List;

/**
 * An enum declaration.
 */
public interface IXEnumDeclaration extends IXAbstractTypeDeclaration {

  /**
   * Only the constants; the other members of the enum are not listed.
   */
  List<IXEnumConstantDeclaration> enumConstants();
}
