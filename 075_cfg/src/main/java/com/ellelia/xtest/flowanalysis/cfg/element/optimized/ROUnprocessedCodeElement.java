/*
 * Read-only copy of a control-flow element that stands for code left unprocessed; it carries a
 * description string and an integer kind. It is either built from a source IUnprocessedCodeElement
 * or created empty and then filled by readControlFlowElement. Reading and writing both handle the
 * superclass state first and then the two own fields, under the keys "desc" and "uKind".
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class ROUnprocessedCodeElement extends ROSimpleFlowElement
  implements IUnprocessedCodeElement
{
  private static final long serialVersionUID = -2329309648970486398L;

  private String _sDescription;
  private int _kind;

  // serialization
  private static final String _DESCRIPTION = "desc";
  private static final String _UKIND = "uKind";

  /**
   * Constructor for serialization.
   */
  public ROUnprocessedCodeElement()
    {
      super();
      // Both fields stay empty until readControlFlowElement fills them from the reader.
      _sDescription = null;
      _kind = 0;
    }

  /**
   * Deserialization.
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader )
    {
      // Superclass state is read before the own fields, in the same order that
      // processControlFlowElement writes it.
      super.readControlFlowElement( reader );
      _sDescription = reader.readString( _DESCRIPTION );
      _kind = reader.readInt( _UKIND );
    }

  /**
   * Constructor.
   * 
   * @param source source element
   */
  public ROUnprocessedCodeElement( IUnprocessedCodeElement source )
    {
      // The expression passed to the superclass is always USimpleExpression.EMPTY; only the
      // description and kind are taken from the source.
      super( source, USimpleExpression.EMPTY );
      _sDescription = source.getDescription();
      _kind = source.getKind();
    }

  @Override
  public void accept( ICfgElementVisitor visitor )
    {
      visitor.visit( this );
    }

  public void accept( IPathElementVisitor visitor )
    {
      visitor.visit( this );
    }

  public String getDescription()
    {
      return _sDescription;
    }

  public int getKind()
    {
      return _kind;
    }

  /**
   * Every instance returns the same constant id, whatever its kind.
   */
  public int getId()
    {
      return 256;
    }

  /**
   * The element is its own CFG element.
   */
  public final IControlFlowElement getCfgElement()
    {
      return this;
    }

  /**
   * This element never reports thrown types.
   */
  public IModelGeneralType[] getThrownTypes()
    {
      return IModelGeneralType.EMPTY;
    }

  /**
   * Serialization.
   */
  @Override
  public void processControlFlowElement( ICfgProcessor writer )
    {
      // Superclass state is written first so that readControlFlowElement can read it back in the
      // same order.
      super.processControlFlowElement( writer );
      writer.processInt( _kind, _UKIND );
      writer.processString( _sDescription, _DESCRIPTION );
    }

}
