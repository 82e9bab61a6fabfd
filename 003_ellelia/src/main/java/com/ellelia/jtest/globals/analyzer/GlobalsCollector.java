package com.ellelia.jtest.globals.analyzer;

import com.ellelia.jtest.database.entities.IGEntity;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.analyzer.agents.StructureAgent;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;

/**
 * Public collector interface
 */
public final class GlobalsCollector {
  /**
   * Prevent instantiation of the class
   */
  private GlobalsCollector() {
  }

  /**
   * Collect information about class relations in the compilation unit
   * and store it in the globals database
   *
   * @param xCompilationUnit
   *          compilation unit
   * @return ids of the processed compilations
   */
  public static Set<Long> collect(IXCompilationUnit xCompilationUnit) {
    // Filled by the agent as it works, so on a DAO or Hibernate failure the caller still gets
    // whatever ids were recorded before the failure.
    Set<Long> processedCompilationIds = new HashSet<Long>();
    StructureAgent structureAgent = new StructureAgent(processedCompilationIds);
    try {
      structureAgent.collect(xCompilationUnit);
    } catch (DAOException e) {
      Logger.getLogger().error(e);
      return processedCompilationIds;
    } catch (HibernateException e) {
      Logger.getLogger().error(e);
      return processedCompilationIds;
    }

    final List<IGEntity> entitiesToSave = structureAgent.getEntitiesToSave();
    // All entities gathered for this unit are handed to the database in one call, after collection
    // has fully succeeded.
    GlobalsServiceUtil.getDatabase().collect(entitiesToSave.toArray(new IGEntity[entitiesToSave.size()]));
    // The path must be set before log() is called, because log() embeds it in every message.
    structureAgent.structureAnalyzerLogger.setRelativePath(xCompilationUnit.getResource().getProjectRelativePath());
    Logger.getLogger().debug(structureAgent.structureAnalyzerLogger.log());
    return processedCompilationIds;
  }
}
