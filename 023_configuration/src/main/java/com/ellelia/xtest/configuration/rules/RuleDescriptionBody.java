package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Body of a rule description: the tree of elements nested in the rule element of a rules file.
 */
public class RuleDescriptionBody implements IRuleDescriptionBody {

  /** The top level elements. */
  protected final List<IRuleDescriptionBody.Element> _elements = new ArrayList<IRuleDescriptionBody.Element>();

  /** Elements being read (see {@link #startElement(String, Attributes)}). */
  private final Stack<BodyElement> _openElements = new Stack<BodyElement>();

  public RuleDescriptionBody() {}

  @Override
  public List<IRuleDescriptionBody.Element> getElements() {
    // The live list: any change to it changes the body.
    return _elements;
  }

  /**
   * @return the top level elements with the given name
   */
  @Override
  public List<IRuleDescriptionBody.Element> getElements( String sName ) {
    List<IRuleDescriptionBody.Element> result = new ArrayList<IRuleDescriptionBody.Element>();
    for( IRuleDescriptionBody.Element element : _elements ) {
      // The name must not be null, because equals is called on it.
      if( sName.equals( element.getName() ) ) {
        result.add( element );
      }
    }
    return result;
  }

  /**
   * @return <code>true</code> when the body has no element
   */
  public boolean isEmpty() {
    return _elements.isEmpty();
  }

  /**
   * Adds an element read from a rules file below the element being read.
   */
  public void startElement( String sName, Attributes attributes ) {
    BodyElement element = new BodyElement( sName );
    for( int i = 0; i < attributes.getLength(); i++ ) {
      // Attributes are keyed by qualified name and keep their order in the file.
      element.addAttribute( attributes.getQName( i ), attributes.getValue( i ) );
    }
    // With no element open this is a top level element; otherwise it becomes a child of the
    // innermost open element.
    if( _openElements.isEmpty() ) {
      _elements.add( element );
    } else {
      _openElements.peek().addChild( element );
    }
    // Always pushed, so that the matching endElement closes this element.
    _openElements.push( element );
  }

  /**
   * Closes the element being read.
   */
  public void endElement( String sName ) {
    // The name is not compared: the innermost open element is closed, and an extra end is ignored.
    if( !_openElements.isEmpty() ) {
      _openElements.pop();
    }
  }

  /**
   * Element of a rule description body.
   */
  public static class BodyElement implements IRuleDescriptionBody.Element {

    private final String _sName;
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    /**
     * Created by the first addChild; an element without children holds no list.
     */
    private List<IRuleDescriptionBody.Element> _children = null;

    public BodyElement( String sName ) {
      _sName = sName;
    }

    @Override
    public String getName() {
      return _sName;
    }

    @Override
    public Map<String, String> getAttributes() {
      return _attributes;
    }

    @Override
    public List<IRuleDescriptionBody.Element> getChildren() {
      if( _children == null ) {
        // For an element with no children this is an unmodifiable empty list, so children must be
        // added with addChild.
        return Collections.emptyList();
      }
      return _children;
    }

    /**
     * @return the children with the given name
     */
    public List<IRuleDescriptionBody.Element> getChildrenByName( String sName ) {
      List<IRuleDescriptionBody.Element> result = new ArrayList<IRuleDescriptionBody.Element>();
      for( IRuleDescriptionBody.Element child : getChildren() ) {
        if( sName.equals( child.getName() ) ) {
          result.add( child );
        }
      }
      return result;
    }

    /**
     * @return the first child with the given name, <code>null</code> when there is none
     */
    public IRuleDescriptionBody.Element getChildByName( String sName ) {
      for( IRuleDescriptionBody.Element child : getChildren() ) {
        if( sName.equals( child.getName() ) ) {
          return child;
        }
      }
      return null;
    }

    public void removeChildren( List<IRuleDescriptionBody.Element> children ) {
      if( _children != null ) {
        // Removes every occurrence of each given child, compared with equals.
        _children.removeAll( children );
      }
    }

    public void addAttribute( String sName, String sValue ) {
      _attributes.put( sName, sValue );
    }

    public void addChild( IRuleDescriptionBody.Element child ) {
      if( _children == null ) {
        _children = new ArrayList<IRuleDescriptionBody.Element>();
      }
      _children.add( child );
    }

    @Override
    public String toString() {
      // For example, "param{name=x}".
      return _sName + _attributes;
    }
  }

}
