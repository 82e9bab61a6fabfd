/*
 * Holds a compact, serializable control-flow graph for one method: identifiers, version, element
 * count, source location, and sets of method calls, edges, throw statements, final fields,
 * constant variables, used globals and exception blocks. Construction wires each method call and
 * throw statement back to this cfg, then copies the calls into a sorted set. Every other set is
 * kept by reference, so later changes by the caller show through the getters. All fields are
 * final, and the getters return the stored objects directly.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactFinalField;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactThrowStatement;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CompactCfg implements ICompactCfg, Serializable {
	
	/**
	 * Fixes the Java serialization stream version; changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7296933355483360257L;

	private final String _sMethodIdentifier;
	private final String _sCfgVersion;
	private final int _noOfElements;
	private final String _sMethodUniqueId;
	private final String _sAbsolutPath;
	/**
	 * Boxed, so it may hold null, but getStartLine unboxes it and then throws
	 * NullPointerException.
	 */
	private final Integer _iStartLine;
	private final SortedSet<ICompactMethodCall> _methodCalls;
	private final Set<Pair<Integer, Integer>> _edges;
	private final Set<ICompactThrowStatement> _throwStatements;
	private final Set<ICompactFinalField> _finalFields;
	private final Set<ICompactConstantVariable> _definedConstVariables;
	private final Set<String> _usedGlobalsIds;
	private final Set<ICompactExceptionBlock> _exceptionsBlocks;

    public CompactCfg(
        String cfgId,
        String cfgVersion,
        int noOfElements,
        String methodId,
        String absolutePath,
        Integer startLine,
        Set<ICompactMethodCall> methodCalls,
        Set<Pair<Integer,Integer>> edges,
        Set<ICompactThrowStatement> throwStatements,
        Set<ICompactFinalField> finalFields,
        Set<ICompactConstantVariable> definedConstVariables,
        Set<String> usedGlobalsIds,
        Set<ICompactExceptionBlock> exceptionsBlocks) {
        _sMethodIdentifier = cfgId;
        _sCfgVersion = cfgVersion;
        _noOfElements = noOfElements;
        _sMethodUniqueId = methodId;
        _sAbsolutPath = absolutePath;
        _iStartLine = startLine;
        _edges = edges;
        _throwStatements = throwStatements;
        _finalFields = finalFields;
        _definedConstVariables = definedConstVariables;
        _usedGlobalsIds = usedGlobalsIds;
        _exceptionsBlocks = exceptionsBlocks;
        // Back-references are set before the TreeSet is built, so compareTo already sees this cfg.
        // Since every call shares it, the method unique ids match and calls sort by index.
        for (ICompactMethodCall compactMethodCall : methodCalls) {
            compactMethodCall.setCompactCfg(this);
        }
        // The TreeSet keeps one call per index: given calls with indices 5, 2 and 5, it holds 2
        // and whichever 5 is added first, dropping the other.
        _methodCalls = new TreeSet<ICompactMethodCall>(methodCalls);
        for (ICompactThrowStatement throwStatement : _throwStatements) {
            throwStatement.setCompactCfg(this);
        }
    }

	@Override
	public String getMethodIdentifier() {
		return _sMethodIdentifier;
	}
    
    @Override
    public String getVersion() {
        return _sCfgVersion;
    }

    @Override
    public int getNoOfElements() {
        return _noOfElements;
    }

    @Override
    public String getMethodUniqueId() {
        return _sMethodUniqueId;
    }

	@Override
	public String getAbsolutePath() {
		return _sAbsolutPath;
	}

	@Override
	public int getStartLine() {
		return _iStartLine;
	}

    /**
     * Returns the internal sorted set itself, ordered by call index.
     */
    @Override
    public SortedSet<ICompactMethodCall> getMethodCalls() {
        return _methodCalls;
    }

    @Override
    public Set<Pair<Integer, Integer>> getEdges() {
        return _edges;
    }

    @Override
    public Set<ICompactThrowStatement> getThrowStatements() {
        return _throwStatements;
    }

    @Override
    public Set<ICompactFinalField> getFinalFields() {
        return _finalFields;
    }

    @Override
    public Set<ICompactConstantVariable> getDefinedConstVariables() {
        return _definedConstVariables;
    }

    @Override
    public Set<String> getUsedGlobalsIds() {
        return _usedGlobalsIds;
    }
    @Override
    public Set<ICompactExceptionBlock> getExceptionBlocks(){
        return _exceptionsBlocks;
    }
}
