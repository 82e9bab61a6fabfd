package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.UConfiguration;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The object receiving the call of an instance method (virtual function).
 * Instances are cached per type.
 */
public class ThisReference extends SimpleLValue implements INamedVariable {

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  public ThisReference(final ICfgReadProcessor reader) {
    super(reader);
  }

  /**
   * Creates an instance used as {@code this} reference for specified type.
   * 
   * @param type Type for which {@code this} reference should be used.
   */
  private ThisReference(final IModelGeneralType type) {
    super(type);
  }

  /**
   * Gets dialect's specific name for the {@code this} instance.
   * 
   * @return The dialect's specific name.
   */
  @Override
  public String getName() {
    // The name depends on the language dialect of the type, so getId and toString do too.
    return getType().getLanguageDialect().getThisReferenceName();
  }

  @Override
  public int getId() {
    // The inherited id is XORed with the hash of the dialect-specific name.
    return super.getId() ^ getName().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Gets ThisReference object for the specified type.
   * 
   * @param type A mark of type in which {@code this} appears.
   * @return The object that represents {@code this} for the specified type, or null if the type is null.
   * 
   * @exception IllegalStateException If the type of this reference cannot be obtained.
   */
  public static ThisReference get(final IModelType type) {
    try {
      // A null type gives null here rather than an exception. The model exception is rethrown as
      // unchecked.
      if (type == null) {
        return null;
      }
      final IModelGeneralType thisReferenceType =
                                                UConfiguration.getTypeInfoProvider().getThisReferenceType(type);

      return get(thisReferenceType);
    } catch (final LanguageModelException e) {
      throw new IllegalStateException("Problem getting ThisReference for the type.", e);
    }
  }

  /**
   * Clears the cache of this reference objects.
   */
  public synchronized static void clearCache() {
    _REFERENCES.clear();
  }

  /**
   * Tests for equality.
   */
  public boolean equals(final Object other) {
    if (other != null && other.getClass() == getClass()) {
      // Equality is based on the resolved type alone, matching hashCode and the cache key.
      return ((ThisReference) other).getType().equals(getType());
    }

    return false;
  }

  /**
   * Hash code for this reference.
   */
  public int hashCode() {
    return getType().hashCode();
  }

  protected Object readResolve() {
    // Maps a deserialized copy to the cached instance for its type.
    return get(getType());
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    super.processExpression(writer);
  }

  private static final ConcurrentHashMap<IModelGeneralType, ThisReference> _REFERENCES =
                                                                                      new ConcurrentHashMap<IModelGeneralType, ThisReference>();

  public static ThisReference get(final IModelGeneralType thisReferenceGeneralType) {
    // The map lookup is lock-free. If two threads race, putIfAbsent keeps the first stored
    // reference and the other thread's new object is discarded.
    ThisReference result = _REFERENCES.get(thisReferenceGeneralType);
    if (result == null) {
      final ThisReference newReference = new ThisReference(thisReferenceGeneralType);
      result = _REFERENCES.putIfAbsent(thisReferenceGeneralType, newReference);
      if (result == null) {
        result = newReference;
      }
    }
    return result;
  }

  /**
   * Always return 0, there are no flags assigned to {@link ThisReference}
   */
  @Override
  public long getFlags() {
    // No flags are ever reported, whatever the superclass holds.
    return 0L;
  }

  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private static final long serialVersionUID = 1L;
}
