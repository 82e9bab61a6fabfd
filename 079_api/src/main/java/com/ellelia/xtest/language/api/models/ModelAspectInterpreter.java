package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.xtest.language.api.models.interpreters.AbstractModelInterpreter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Interprets one model attribute (by name) into method descriptors of one or more aspects: every
 * element (parameter, returned value, target object) carrying the attribute is affected in the
 * descriptor of the aspect the attribute maps to; the attribute on the method itself just gives
 * the method the aspect.
 */
public abstract class ModelAspectInterpreter extends AbstractModelInterpreter {

  /**
   * One collector per aspect for the current method. The linked map makes end() return descriptors
   * in the order the aspects were first met.
   */
  private final Map<ModelAspectId, AffectedElementsCollector> _collectors =
    new LinkedHashMap<ModelAspectId, AffectedElementsCollector>();

  protected ModelAspectInterpreter() {
  }

  /**
   * Returns the aspect of the attribute, or null when the attribute is to be ignored.
   */
  protected abstract ModelAspectId getAspect( ModelAttribute attribute );

  /**
   * Returns the name of the interpreted attribute.
   */
  protected abstract String getAttributeName();

  /**
   * Returns how the element carrying the attribute is affected: the "affects" property may be
   * "value", "deref" or "both"; without it the default applies.
   */
  protected LValueDescriptor getLValueDescriptor( ModelAttribute attribute ) {
    // Values are matched exactly and case-sensitively; an absent or unknown value falls back to
    // getDefaultValueDescriptor.
    String sAffects = attribute.getProperty( "affects" ); //$NON-NLS-1$
    if( "deref".equals( sAffects ) ) { //$NON-NLS-1$
      return LValueDescriptor.DEREF_AFFECTED;
    }
    if( "both".equals( sAffects ) ) { //$NON-NLS-1$
      return LValueDescriptor.BOTH_AFFECTED;
    }
    if( "value".equals( sAffects ) ) { //$NON-NLS-1$
      return LValueDescriptor.AFFECTED;
    }
    return getDefaultValueDescriptor();
  }

  /**
   * Subclasses override this to change what an attribute without "affects" means.
   */
  protected LValueDescriptor getDefaultValueDescriptor() {
    return LValueDescriptor.AFFECTED;
  }

  /**
   * Creates the descriptor of the aspect from what was collected for the method.
   */
  protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
    throws ModelException {
    return new ModelMethodDescriptor( aspect, collector.getParametersDescriptors(), collector.getReturnedValueDescriptor(),
                                      collector.getThisValueDescriptor() );
  }

  @Override
  public void clearState() {
    // Must run between methods; otherwise one method's collectors would carry into the next
    // method's descriptors.
    _collectors.clear();
  }

  /**
   * Names compare exactly, and getAttributeName must not return null.
   */
  private boolean isInterpreted( ModelAttribute attribute ) {
    return getAttributeName().equals( attribute.getAttributeName() );
  }

  @Override
  public boolean match( IMethodElement.Method method, ModelAttribute attribute ) {
    // Matching checks only the name; an attribute whose aspect is null still matches and is then
    // dropped in interpret.
    return isInterpreted( attribute );
  }

  @Override
  public boolean match( IMethodElement.Parameter parameter, ModelAttribute attribute ) {
    return isInterpreted( attribute );
  }

  @Override
  public boolean match( IMethodElement.Return returnElement, ModelAttribute attribute ) {
    return isInterpreted( attribute );
  }

  @Override
  public boolean match( IMethodElement.This thisElement, ModelAttribute attribute ) {
    return isInterpreted( attribute );
  }

  private AffectedElementsCollector getCollector( ModelAttribute attribute ) {
    ModelAspectId aspect = getAspect( attribute );
    // Ignored attribute: no collector is created and nothing is recorded.
    if( aspect == null ) {
      return null;
    }
    AffectedElementsCollector collector = _collectors.get( aspect );
    if( collector == null ) {
      collector = new AffectedElementsCollector();
      _collectors.put( aspect, collector );
    }
    // Every interpreted attribute is recorded, including those on the method itself, so
    // getProperties sees them all.
    collector._attributes.add( attribute );
    return collector;
  }

  @Override
  public void interpret( IMethodElement.Method method, ModelAttribute attribute ) throws ModelException {
    // Only creates the collector, so the aspect still appears in end() with no element affected
    // and every descriptor NOT_AFFECTED.
    getCollector( attribute );
  }

  @Override
  public void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException {
    AffectedElementsCollector collector = getCollector( attribute );
    if( collector == null ) {
      return;
    }
    // A second attribute of the same aspect on the same parameter is reported as a redefinition.
    if( collector._parameters.containsKey( Integer.valueOf( parameter.getIndex() ) ) ) {
      throwRedefinitionException( parameter, attribute );
    }
    collector._parameters.put( Integer.valueOf( parameter.getIndex() ), getLValueDescriptor( attribute ) );
  }

  @Override
  public void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException {
    AffectedElementsCollector collector = getCollector( attribute );
    if( collector == null ) {
      return;
    }
    // null marks the returned value as not yet set; only the getter turns it into NOT_AFFECTED.
    if( collector._returnedValue != null ) {
      throwRedefinitionException( returnElement, attribute );
    }
    collector._returnedValue = getLValueDescriptor( attribute );
  }

  @Override
  public void interpret( IMethodElement.This thisElement, ModelAttribute attribute ) throws ModelException {
    AffectedElementsCollector collector = getCollector( attribute );
    if( collector == null ) {
      return;
    }
    if( collector._thisValue != null ) {
      throwRedefinitionException( thisElement, attribute );
    }
    collector._thisValue = getLValueDescriptor( attribute );
  }

  @Override
  public IModelDescriptor[] end() throws ModelException {
    // A null from createMethodDescriptor drops that aspect from the result.
    List<IModelDescriptor> result = new ArrayList<IModelDescriptor>( _collectors.size() );
    for( Map.Entry<ModelAspectId, AffectedElementsCollector> entry : _collectors.entrySet() ) {
      IModelDescriptor descriptor = createMethodDescriptor( entry.getKey(), entry.getValue() );
      if( descriptor != null ) {
        result.add( descriptor );
      }
    }
    return result.toArray( new IModelDescriptor[result.size()] );
  }

  /**
   * What one method's attributes of one aspect affect.
   */
  public static final class AffectedElementsCollector {

    /**
     * A TreeMap keeps the indexes sorted, so lastKey gives the highest affected parameter.
     */
    private final Map<Integer, LValueDescriptor> _parameters = new TreeMap<Integer, LValueDescriptor>();
    private LValueDescriptor _returnedValue;
    private LValueDescriptor _thisValue;
    private final List<ModelAttribute> _attributes = new ArrayList<ModelAttribute>();

    AffectedElementsCollector() {
    }

    /**
     * Returns the descriptors of the parameters up to the last affected one.
     */
    public LValueDescriptor[] getParametersDescriptors() {
      if( _parameters.isEmpty() ) {
        return LValueDescriptor.EMPTY;
      }
      // Gaps become NOT_AFFECTED: with parameters 0 and 2 affected, the array has 3 entries and
      // entry 1 is NOT_AFFECTED.
      int iLast = ((TreeMap<Integer, LValueDescriptor>)_parameters).lastKey().intValue();
      LValueDescriptor[] result = new LValueDescriptor[iLast + 1];
      for( int i = 0; i <= iLast; i++ ) {
        LValueDescriptor descriptor = _parameters.get( Integer.valueOf( i ) );
        result[i] = descriptor == null ? LValueDescriptor.NOT_AFFECTED : descriptor;
      }
      return result;
    }

    public LValueDescriptor getReturnedValueDescriptor() {
      return _returnedValue == null ? LValueDescriptor.NOT_AFFECTED : _returnedValue;
    }

    public LValueDescriptor getThisValueDescriptor() {
      return _thisValue == null ? LValueDescriptor.NOT_AFFECTED : _thisValue;
    }

    /**
     * Returns the number of affected elements.
     */
    public int getAffectedCount() {
      // An attribute on the method itself adds nothing, so 0 means the aspect was named only on
      // the method.
      return _parameters.size() + ( _returnedValue != null ? 1 : 0 ) + ( _thisValue != null ? 1 : 0 );
    }

    /**
     * Returns the interpreted attributes, in model order.
     */
    public List<ModelAttribute> getAttributes() {
      // Returns the live list, not a copy.
      return _attributes;
    }

    /**
     * Returns the properties of all interpreted attributes (a later attribute wins).
     */
    public Map<String, String> getProperties() {
      Map<String, String> result = new LinkedHashMap<String, String>();
      for( ModelAttribute attribute : _attributes ) {
        // putAll overwrites, so for a key found in two attributes the later value is kept, while
        // the key stays where it first appeared.
        result.putAll( attribute.getProperties() );
      }
      return result;
    }
  }
}
