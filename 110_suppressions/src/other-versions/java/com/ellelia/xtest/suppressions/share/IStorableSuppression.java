package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;

/**
 * Suppression that can be compared, turned into a filter and round-tripped through XML.
 */
public interface IStorableSuppression extends ISuppression{

  public void setResultMessage( String message );

  public int getSeverity();

  public IPathContext getContext();

  public void setReason( String reason );

  public String getResultMessage();

  public String getRuleId();

  /**
   * Tells whether two suppressions cover the same violation, apart from reason, user and date.
   */
  public boolean isEquivalent( IStorableSuppression toCheck );

  public IFilter getFilter( IParasoftServiceContext context );

  public boolean isInitialized();

  /**
   * Provides 9.x Xtest compatible class name - used during serialization process while
   * exporting/saving suppressions to the file.
   * 
   * @return - fully qualified name of 9.x Xtest suppression message
   */
  public String get9xCompatibleClassName();

  /**
   * Fills the object once from XML; not allowed on an object that is already initialized.
   */
  public void load( final XMLEventReader eventReader );

  public void store( XMLEventFactory eventFactory, final XMLEventWriter writer );

}
