package com.ellelia.xtest.flowanalysis.cfg.id;

/**
 * Class implementing this interface will be providing unique id during the the same dead path analysis session.
 * So please consider it as a temprary id store since for the next usage the order of id may be different.
 */
public interface IIdentifiable {
  /**
   * Unique only within one analysis session.
   */
  int getId();
}
