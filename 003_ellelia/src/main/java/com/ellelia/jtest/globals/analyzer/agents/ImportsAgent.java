/*
 * Turns a compilation unit's import declarations into GImports entities, one for each pair of kept
 * import and type declared in the unit. collect fills an internal set and snapshots it into an
 * array; getEntitiesToSave copies that array into a fresh list, so collect must run first.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GImports;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.database.factories.GImportsFactory;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ImportsAgent {
  private GImports[] _gImports = null;
  /**
   * Never cleared, so repeated collect calls on one agent accumulate entities from every unit
   * seen.
   */
  private final Set<GImports> _importToDatabase = new HashSet<>();

  public void collect(IGCompilation gCompilation, IXCompilationUnit xCompilationUnit) throws DAOException {
    ArrayList<String> className = new ArrayList<>();
    xCompilationUnit.types().forEach(type -> {
      className.add(type.getSimplyQualifiedName());
    });
    xCompilationUnit.imports().forEach(importElement -> {
      String importName = importElement.getName().getFullyQualifiedName();
      // java and javax imports are excluded
      if (importName.replaceAll("\\s+", "").matches("^java.*") || importName.replaceAll("\\s", "").matches("^javax.")) {
        return;
      }
      className.forEach(name -> {
        // Example: two types and three kept imports give six ids, each built from one import name
        // and one type name.
        String ID = UniqueIdBuilder.createId(importName, name);
        GIdentifier identifier = new GIdentifier(ID, "I");
        _importToDatabase.add(GImportsFactory.newInstance(IdCreator.checkAndCreateId(identifier), name, importName));
      });
    });
    _gImports = _importToDatabase.toArray(new GImports[_importToDatabase.size()]);
  }

  public int getCheckedElements() {
    return 0;
  }

  public List<GImports> getEntitiesToSave() {
    List<GImports> entitiesToSave = new LinkedList<>();
    entitiesToSave.addAll(Arrays.asList(_gImports));
    return entitiesToSave;
  }
}
