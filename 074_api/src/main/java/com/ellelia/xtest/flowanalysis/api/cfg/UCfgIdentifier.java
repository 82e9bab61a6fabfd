package com.ellelia.xtest.flowanalysis.api.cfg;





import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifiers are created by a settable factory and interned in a shared cache, so equal
 * identifiers become one instance. Entries are removed only by clearCache, and the cache grows
 * with each distinct identifier until then. A null identifier is rejected by ConcurrentHashMap
 * with a NullPointerException.
 */
public class UCfgIdentifier
{
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static ICfgIdentifier get( IMethodCfg cfg )
  {
    // A factory must be set first; until then the field is null.
    return getCached( _CFG_IDENTIFIER_FACTORY.create( cfg ) );
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static ICfgIdentifier getCached( ICfgIdentifier identifier )
  {
    // putIfAbsent is atomic, so concurrent callers with equal identifiers all get the same
    // canonical instance.
    ICfgIdentifier oldIdentifier = _IDENTIFIERS_CACHE.putIfAbsent( identifier, identifier );
    // Returns the instance already stored if there is one, so equal identifiers become
    // reference-equal.
    return oldIdentifier == null ? identifier : oldIdentifier;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static void setCfgIdentifierFactory( ICfgIdentifierFactory factory )
  {
    // The field is neither volatile nor synchronized, so it should be set before other threads
    // start calling get.
    _CFG_IDENTIFIER_FACTORY = factory;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static void clearCache()
  {
    // After clearing, identifiers handed out earlier are no longer the canonical instances for
    // equal identifiers created later.
    _IDENTIFIERS_CACHE.clear();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////

  private static final ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier> _IDENTIFIERS_CACHE = new ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier>();
  /**
   * The factory is null until setCfgIdentifierFactory is called, and get dereferences it without a
   * check.
   */
  private static ICfgIdentifierFactory _CFG_IDENTIFIER_FACTORY = null;
}
