/*
 * Read-only if statement that adds then and else successors to the common conditional data. The
 * constructor copies only what the superclass takes from the source. The two branch targets stay
 * null until initialize maps the source's branches through the storage, so initialize must run
 * before the getters return them. Writing and reading add the two branch ids after the superclass
 * fields, under keys of their own.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Implementation of if/conditional statement.
 */
public class ROIfStatement extends ROConditional implements IIfStatement {

    private static final long serialVersionUID = 1L;
    /**
     * Null when the source had no then branch, or before initialize or readControlFlowElement has
     * set it; the same holds for the else field.
     */
    private IControlFlowElement _thenElement = null;  // <IControlFlowElement>
    private IControlFlowElement _elseElement = null;  // <IControlFlowElement>

    private static final String _THEN = "then";
    private static final String _ELSE = "else";
    
    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public ROIfStatement(){}
    
    /**
     * Constructor
     */
    public ROIfStatement(IIfStatement cfe){
        super(cfe);
    }

    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROBasicElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
     */
    public void accept(ICfgElementVisitor visitor){
        visitor.visit(this);
    }

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor#visit(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
     */
    public void accept(IPathElementVisitor visitor){
        visitor.visit(this);
    }

    /*
     * Class : ControlFlowElement
     * 
     * @see com.ellelia.xtest.flowanalysis.cfg.element.AbstractControlFlowElement#initialize(com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage, com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
     */
    @Override
    public void initialize(IFAElementsStorage storage, IControlFlowElement source) {
      // Runs first so the containing block, neighbours, accessed values and any loop descriptor
      // are mapped before the branches.
      super.initialize(storage, source);
      // The cast requires the source to be an if statement; any other type throws
      // ClassCastException.
      IIfStatement cfeIf = (IIfStatement)source;
      IControlFlowElement thenFlowElement = cfeIf.getThenFlowElement();
      if(thenFlowElement != null){
        // getCFE yields the storage's element for the branch, keeping all references inside one
        // storage.
        _thenElement = storage.getCFE(thenFlowElement);
      }
      IControlFlowElement elseFlowElement = cfeIf.getElseFlowElement();
      if(elseFlowElement != null){
        _elseElement = storage.getCFE(elseFlowElement);
      }
    }
    
    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement#getThenFlowElement()
     */
    public IControlFlowElement getThenFlowElement(){
        return _thenElement;
    }

    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement#getElseFlowElement()
     */
    public IControlFlowElement getElseFlowElement() {
        return _elseElement;
    }

    @Override
    public void processControlFlowElement(ICfgProcessor pWriter) {
        super.processControlFlowElement(pWriter);
        
        // Only ids are written for the branches, as for the next-element array, and
        // readControlFlowElement reads them back under the same keys.
        pWriter.processCfeId(_thenElement, _THEN);
        
        pWriter.processCfeId(_elseElement, _ELSE);
    }
    
    @Override
    public void readControlFlowElement(ICfgReadProcessor pReader) {
        super.readControlFlowElement(pReader);
        
        _thenElement = pReader.readCFE(_THEN);
        _elseElement = pReader.readCFE(_ELSE);
    }
}
