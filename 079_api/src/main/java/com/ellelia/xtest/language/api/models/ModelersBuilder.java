package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.UMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the models of methods from model files (read through the interpreters) and from added
 * methods.
 * <p>
 * A model file looks like this:
 * 
 * <pre>
 * &lt;models&gt;
 *   &lt;group name="FILE"&gt;
 *     &lt;method type="" name="fopen" params="2"&gt;
 *       &lt;return&gt;&lt;resource semantics="open"/&gt;&lt;/return&gt;
 *       &lt;param index="0"&gt;&lt;non-null/&gt;&lt;/param&gt;
 *     &lt;/method&gt;
 *   &lt;/group&gt;
 *   &lt;method name="exit"&gt;&lt;terminator/&gt;&lt;/method&gt;
 * &lt;/models&gt;
 * </pre>
 * 
 * A {@code <method>} (see {@link IXmlModelElementFactory}) holds model attributes of the method
 * itself and {@code <param index="n">} (0 based), {@code <return>} and {@code <this>} elements with
 * the model attributes of those values. The methods of a group are read only when the group
 * matcher (if any) matches the group name.
 */
public class ModelersBuilder<T> implements IModelersBuilder<T> {

  /**
   * Never null: a null array becomes an empty one.
   */
  private final IModelInterpreter[] _aInterpreters;
  /**
   * Null reads all groups. Only when it is null are methods outside any group read.
   */
  private final ISimpleMatcher<?> _groupMatcher;

  /**
   * The descriptors of each pattern, by aspect, in the order the patterns were added.
   */
  private final Map<MatchedMethodPattern, Map<ModelAspectId, IModelDescriptor>> _models =
    new LinkedHashMap<MatchedMethodPattern, Map<ModelAspectId, IModelDescriptor>>();

  /**
   * Patterns by their exact method name, and the patterns with name patterns.
   */
  private final Map<String, List<MatchedMethodPattern>> _byName = new HashMap<String, List<MatchedMethodPattern>>();
  /**
   * Patterns without an exact name. They are tried against every method, whatever its name.
   */
  private final List<MatchedMethodPattern> _withNamePattern = new ArrayList<MatchedMethodPattern>();

  public ModelersBuilder( IModelInterpreter[] aInterpreters ) {
    this( aInterpreters, null );
  }

  /**
   * @param groupMatcher matcher of the names of the groups to read, null for all groups
   */
  public ModelersBuilder( IModelInterpreter[] aInterpreters, ISimpleMatcher<?> groupMatcher ) {
    _aInterpreters = aInterpreters == null ? new IModelInterpreter[0] : aInterpreters;
    _groupMatcher = groupMatcher;
  }

  @Override
  public synchronized void addMethod( MatchedMethodPattern pattern, IModelDescriptor descriptor )
    throws ModelRedefinitionException {
    // Equal patterns share one entry. A pattern is indexed only when its first descriptor arrives,
    // so it appears once in _byName or _withNamePattern.
    Map<ModelAspectId, IModelDescriptor> descriptors = _models.get( pattern );
    if( descriptors == null ) {
      descriptors = new LinkedHashMap<ModelAspectId, IModelDescriptor>();
      _models.put( pattern, descriptors );
      if( pattern.isExactName() ) {
        List<MatchedMethodPattern> patterns = _byName.get( pattern.getName() );
        if( patterns == null ) {
          patterns = new ArrayList<MatchedMethodPattern>( 1 );
          _byName.put( pattern.getName(), patterns );
        }
        patterns.add( pattern );
      } else {
        _withNamePattern.add( pattern );
      }
    }
    // The first descriptor of an aspect stays. The second throws and is not stored.
    if( descriptors.containsKey( descriptor.getModelAspectId() ) ) {
      throw new ModelRedefinitionException( "Model " + descriptor.getModelAspectId() + " of method " + pattern //$NON-NLS-1$ //$NON-NLS-2$
                                            + " is defined twice" ); //$NON-NLS-1$
    }
    descriptors.put( descriptor.getModelAspectId(), descriptor );
  }

  @Override
  public synchronized MatchedMethodPattern[] getDefinedModelMethods( ModelAspectId aspect ) {
    List<ModelMethod> result = new ArrayList<ModelMethod>();
    for( Map.Entry<MatchedMethodPattern, Map<ModelAspectId, IModelDescriptor>> entry : _models.entrySet() ) {
      // Only ModelMethod patterns are returned. Other patterns with the aspect are skipped.
      if( entry.getValue().containsKey( aspect ) && entry.getKey() instanceof ModelMethod ) {
        result.add( (ModelMethod)entry.getKey() );
      }
    }
    return result.toArray( new ModelMethod[result.size()] );
  }

  @Override
  public AbstractMethodMatcher<T> getModeler( final ModelAspectId aspect ) {
    // The matcher reads the maps on each call, so methods added after it was made are found too.
    return new AbstractMethodMatcher<T>() {
      @Override
      @SuppressWarnings( "unchecked" )
      public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
        // The first matching pattern with the aspect wins. Exact names are checked before name
        // patterns, each in the order added.
        for( Map<ModelAspectId, IModelDescriptor> descriptors : findModels( method, type ) ) {
          IModelDescriptor descriptor = descriptors.get( aspect );
          if( descriptor != null ) {
            return (T)descriptor;
          }
        }
        return null;
      }

      @Override
      public String getStringRepresentation() {
        return aspect.toString();
      }
    };
  }

  @Override
  public AbstractMethodMatcher<T> getModeler( final IModelDescriptorFactory<T> factory ) {
    return new AbstractMethodMatcher<T>() {
      @Override
      @SuppressWarnings( "unchecked" )
      public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
        Map<ModelAspectId, IModelDescriptor> all = new LinkedHashMap<ModelAspectId, IModelDescriptor>();
        for( Map<ModelAspectId, IModelDescriptor> descriptors : findModels( method, type ) ) {
          for( Map.Entry<ModelAspectId, IModelDescriptor> entry : descriptors.entrySet() ) {
            // For each aspect, the descriptor of the first matching pattern is kept and later ones
            // are ignored.
            if( !all.containsKey( entry.getKey() ) ) {
              all.put( entry.getKey(), entry.getValue() );
            }
          }
        }
        // With no aspect found, the factory is not called.
        if( all.isEmpty() ) {
          return null;
        }
        T result = factory.createDescriptor( method, all );
        // A null from the factory also gives null.
        return result == null ? null : (T)UMatcher.maskNull( result );
      }
    };
  }

  /**
   * Returns the descriptors (by aspect) of the patterns matching the method seen in the type, in
   * the order the patterns were added.
   */
  private synchronized List<Map<ModelAspectId, IModelDescriptor>> findModels( IModelMethod method, IModelType type ) {
    String sName = method.getName();
    // A method without a name can still match the name patterns.
    List<MatchedMethodPattern> byName = sName == null ? null : _byName.get( sName );
    if( byName == null && _withNamePattern.isEmpty() ) {
      return Collections.emptyList();
    }
    List<Map<ModelAspectId, IModelDescriptor>> result = new ArrayList<Map<ModelAspectId, IModelDescriptor>>( 2 );
    // Exact-name patterns are checked first and name patterns after, so the result is not in
    // overall insertion order.
    if( byName != null ) {
      for( MatchedMethodPattern pattern : byName ) {
        if( pattern.matches( method, type ) ) {
          result.add( _models.get( pattern ) );
        }
      }
    }
    for( MatchedMethodPattern pattern : _withNamePattern ) {
      if( pattern.matches( method, type ) ) {
        result.add( _models.get( pattern ) );
      }
    }
    return result;
  }

  /**
   * Reads the methods of the model file through the interpreters. A stream that supports marks is
   * reset afterwards, so that it can be read again; it is not closed.
   */
  public void readModels( InputStream stream, IXmlModelElementFactory elementFactory ) throws ModelException {
    Document document;
    try {
      if( stream.markSupported() ) {
        // The mark covers the whole document so that reset can go back to the start. If parsing
        // fails, no reset is done.
        stream.mark( Integer.MAX_VALUE );
      }
      // Closing is blocked so that the parser cannot close the caller's stream.
      document = createDocumentBuilder().parse( new FilterInputStream( stream ) {
        @Override
        public void close() {
          // the stream belongs to the caller
        }
      } );
      if( stream.markSupported() ) {
        stream.reset();
      }
    } catch( Exception e ) {
      // Any failure, including a parser feature that is not supported or a failed reset, is
      // reported as a ModelException.
      throw new ModelException( "Cannot read model: " + e.getMessage(), e ); //$NON-NLS-1$
    }
    // Invalid methods are logged and skipped here, so nothing after parsing throws.
    readElements( document.getDocumentElement(), null, elementFactory );
  }

  private void readElements( Element parent, String sGroup, IXmlModelElementFactory elementFactory ) {
    for( Element child : getChildElements( parent ) ) {
      // Only group and method elements are read. Anything else at this level is ignored.
      if( "group".equals( child.getTagName() ) ) { //$NON-NLS-1$
        String sChildGroup = child.getAttribute( "name" ); //$NON-NLS-1$
        if( _groupMatcher == null || _groupMatcher.matches( sChildGroup ) ) {
          // A nested group is read under its own name, and the matcher is asked again at each
          // level.
          readElements( child, sChildGroup, elementFactory );
        }
      } else if( "method".equals( child.getTagName() ) ) { //$NON-NLS-1$
        // When a group matcher is set, a method outside any group is skipped.
        if( sGroup == null && _groupMatcher != null ) {
          continue;
        }
        try {
          readMethod( child, sGroup, elementFactory );
        } catch( ModelException e ) {
          // Only this method is dropped; the rest of the file is still read.
          Logger.getLogger().warn( "Wrong model of method " + child.getAttribute( "name" ) + ": " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }
  }

  private void readMethod( Element methodElement, String sGroup, IXmlModelElementFactory elementFactory )
    throws ModelException {
    ModelMethod method = elementFactory.createModelMethod( methodElement, sGroup );
    for( IModelInterpreter interpreter : _aInterpreters ) {
      // Every interpreter is set to the new method and cleared before any attribute, so no state
      // carries over from the previous method.
      interpreter.setMethod( method );
      interpreter.clearState();
    }
    IMethodElement.Method methodItself = new IMethodElement.Method( method );
    for( Element child : getChildElements( methodElement ) ) {
      String sTag = child.getTagName();
      if( "param".equals( sTag ) ) { //$NON-NLS-1$
        int iIndex;
        try {
          // A missing or non-numeric index fails here. Negative numbers are accepted, and the
          // index is not checked against the parameter count.
          iIndex = Integer.parseInt( child.getAttribute( "index" ).trim() ); //$NON-NLS-1$
        } catch( NumberFormatException e ) {
          throw new ModelException( "Wrong parameter index in model of method " + method, e ); //$NON-NLS-1$
        }
        IMethodElement.Parameter parameter = new IMethodElement.Parameter( method, iIndex );
        for( Element attributeElement : getChildElements( child ) ) {
          ModelAttribute attribute = toAttribute( attributeElement );
          for( IModelInterpreter interpreter : _aInterpreters ) {
            // Every matching interpreter gets the attribute, so several may interpret the same
            // one.
            if( interpreter.match( parameter, attribute ) ) {
              interpreter.interpret( parameter, attribute );
            }
          }
        }
      } else if( "return".equals( sTag ) ) { //$NON-NLS-1$
        IMethodElement.Return returnElement = new IMethodElement.Return( method );
        for( Element attributeElement : getChildElements( child ) ) {
          ModelAttribute attribute = toAttribute( attributeElement );
          for( IModelInterpreter interpreter : _aInterpreters ) {
            if( interpreter.match( returnElement, attribute ) ) {
              interpreter.interpret( returnElement, attribute );
            }
          }
        }
      } else if( "this".equals( sTag ) ) { //$NON-NLS-1$
        IMethodElement.This thisElement = new IMethodElement.This( method );
        for( Element attributeElement : getChildElements( child ) ) {
          ModelAttribute attribute = toAttribute( attributeElement );
          for( IModelInterpreter interpreter : _aInterpreters ) {
            if( interpreter.match( thisElement, attribute ) ) {
              interpreter.interpret( thisElement, attribute );
            }
          }
        }
      } else {
        // Any other child element is a model attribute of the method itself.
        ModelAttribute attribute = toAttribute( child );
        for( IModelInterpreter interpreter : _aInterpreters ) {
          if( interpreter.match( methodItself, attribute ) ) {
            interpreter.interpret( methodItself, attribute );
          }
        }
      }
    }
    for( IModelInterpreter interpreter : _aInterpreters ) {
      // Descriptors are collected only once all children are read. A redefined aspect is logged
      // and that descriptor dropped, while the method's other descriptors are still added.
      for( IModelDescriptor descriptor : interpreter.end() ) {
        try {
          addMethod( method, descriptor );
        } catch( ModelRedefinitionException e ) {
          Logger.getLogger().warn( e.getMessage() );
        }
      }
    }
  }

  /**
   * Only the tag name and the XML attributes are kept. Child content is ignored.
   */
  private static ModelAttribute toAttribute( Element element ) {
    Map<String, String> properties = new LinkedHashMap<String, String>();
    NamedNodeMap attributes = element.getAttributes();
    for( int i = 0; i < attributes.getLength(); i++ ) {
      Node attribute = attributes.item( i );
      properties.put( attribute.getNodeName(), attribute.getNodeValue() );
    }
    return new ModelAttribute( element.getTagName(), properties );
  }

  private static List<Element> getChildElements( Element parent ) {
    List<Element> result = new ArrayList<Element>();
    NodeList children = parent.getChildNodes();
    for( int i = 0; i < children.getLength(); i++ ) {
      // Text and comment nodes are skipped.
      if( children.item( i ) instanceof Element ) {
        result.add( (Element)children.item( i ) );
      }
    }
    return result;
  }

  private static DocumentBuilder createDocumentBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
    // A file with a DOCTYPE declaration is rejected as unreadable. No external entities are
    // expanded.
    factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
    factory.setExpandEntityReferences( false );
    return factory.newDocumentBuilder();
  }
}
