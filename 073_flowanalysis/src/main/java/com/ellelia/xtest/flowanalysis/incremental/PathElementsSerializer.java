package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serializes values that refer to control flow elements. A control flow element is written as the
 * identifier of its graph and its index in the graph, and is looked up in the graphs repository
 * when read back; other objects that are not serializable are kept aside in the result (see
 * {@link BytesAndObjects}).
 */
public class PathElementsSerializer {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final IClassSerializationPolicy _classSerializationPolicy;

  /**
   * @param graphsRepository repository the graphs are read from; <code>null</code> means the
   *          repository of the current analysis
   */
  public PathElementsSerializer( IAggregatedGraphsRepository graphsRepository,
                                 IClassSerializationPolicy classSerializationPolicy ) {
    _graphsRepository = graphsRepository;
    _classSerializationPolicy = classSerializationPolicy;
  }

  /**
   * The enforcer is not used when writing; elements are written as graph identifier and index
   * only.
   */
  public BytesAndObjects serialize( HashSet<List<IPathElement>> paths, IRuleEnforcer enforcer ) {
    return serializeObject( paths );
  }

  public BytesAndObjects serialize( HashMap<List<IPathElement>, BytesAndObjects> map, IRuleEnforcer enforcer ) {
    return serializeObject( map );
  }

  /**
   * @return the restored value
   * @throws SerializationException when an element cannot be restored
   */
  public Object deserialize( BytesAndObjects data, IRuleEnforcer enforcer ) throws SerializationException {
    // Data whose serialization failed has null bytes and restores as null.
    if( data == null || data.getBytes() == null ) {
      return null;
    }
    try {
      ObjectInputStream in = new ElementsInputStream( new ByteArrayInputStream( data.getBytes() ),
                                                      data.getObjects(), enforcer );
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch( SerializationException e ) {
      throw e;
    } catch( IOException | ClassNotFoundException e ) {
      throw new SerializationException( e.toString() );
    }
  }

  /**
   * Serializes any value; elements are replaced by their mementos.
   */
  BytesAndObjects serializeObject( Object value ) {
    // Objects the stream cannot write are collected here; an ObjectReference in the bytes holds
    // the index into this list.
    List<Object> objects = new ArrayList<Object>();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ElementsOutputStream( bytes, objects );
      try {
        out.writeObject( value );
      } finally {
        out.close();
      }
    } catch( IOException e ) {
      // Any write failure, including an element absent from its graph, is logged and gives null
      // bytes, which deserialize turns into null.
      Logger.INSTANCE.warn( e );
      return new BytesAndObjects( null, null );
    }
    return new BytesAndObjects( bytes.toByteArray(), objects.toArray() );
  }

  /**
   * @return index of the element in its graph
   */
  public int getCfeId( IControlFlowElement cfe ) throws SerializationException {
    IMethodCfg cfg = cfe.getCfg();
    // An element without a graph, or not found in it, has no index and cannot be written.
    int index = cfg == null ? -1 : cfg.getCfeIndex( cfe );
    if( index < 0 ) {
      throw new SerializationException( "Element not found in its graph: " + cfe ); //$NON-NLS-1$
    }
    return index;
  }

  public int getCfeId( IMethodCall methodCall ) throws SerializationException {
    return getCfeId( (IControlFlowElement)methodCall );
  }

  /**
   * @return the element with the given index in the graph with the given identifier
   */
  public IControlFlowElement getCfe( int id, ICfgIdentifier graphId, IRuleEnforcer enforcer )
    throws SerializationException {
    // Chosen per call, so a repository left null at construction follows the manager's current
    // one.
    IAggregatedGraphsRepository repository = getGraphsRepository();
    IMethodCfg cfg = repository == null ? null : repository.retrieve( graphId );
    if( cfg == null ) {
      throw new SerializationException( "Graph not found: " + graphId ); //$NON-NLS-1$
    }
    IControlFlowElement cfe = cfg.getCfe( id );
    if( cfe == null ) {
      throw new SerializationException( "Element " + id + " not found in graph " + graphId ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return cfe;
  }

  /**
   * @return number of blocks between the innermost block of the leader and the given block (0 when
   *         the block is the innermost one)
   */
  public static int getExceptionBlockLevel( IControlFlowElement leader, IExceptionBlock exceptionBlock )
    throws SerializationException {
    // Example: leader in block C, C inside B, B inside A; C gives 0, B gives 1, A gives 2. A block
    // not on this chain throws.
    int level = 0;
    for( IExceptionBlock block = leader.getContainingBlock(); block != null; block = block.getContainingBlock() ) {
      if( block == exceptionBlock ) {
        return level;
      }
      level++;
    }
    throw new SerializationException( "Exception block does not contain its leader" ); //$NON-NLS-1$
  }

  private IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository != null ? _graphsRepository
                                     : IncrementalAnalysisManager.getInstance().getGraphsRepository();
  }

  /**
   * Memento of a control flow element.
   */
  private static final class CfeMemento implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ICfgIdentifier _graphId;
    private final int _index;

    CfeMemento( ICfgIdentifier graphId, int index ) {
      _graphId = graphId;
      _index = index;
    }
  }

  /**
   * Reference to an object kept aside.
   */
  private static final class ObjectReference implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int _index;

    ObjectReference( int index ) {
      _index = index;
    }
  }

  private final class ElementsOutputStream extends ObjectOutputStream {
    private final List<Object> _objects;

    ElementsOutputStream( OutputStream out, List<Object> objects ) throws IOException {
      super( out );
      _objects = objects;
      // Without this the stream never calls replaceObject.
      enableReplaceObject( true );
    }

    @Override
    protected Object replaceObject( Object obj ) throws IOException {
      // Elements without a graph, or whose graph has no identifier, are not replaced; they are
      // written as they are, or kept aside when not serializable.
      if( obj instanceof IControlFlowElement && ((IControlFlowElement)obj).getCfg() != null ) {
        IControlFlowElement cfe = (IControlFlowElement)obj;
        ICfgIdentifier graphId = cfe.getCfg().getIdentifier();
        if( graphId != null ) {
          return new CfeMemento( graphId, getCfeId( cfe ) );
        }
      }
      if( obj != null && !(obj instanceof Serializable) ) {
        _objects.add( obj );
        // The index is the list position: the first object kept aside gets 0.
        return new ObjectReference( _objects.size() - 1 );
      }
      return obj;
    }

    @Override
    protected void writeClassDescriptor( ObjectStreamClass desc ) throws IOException {
      // The reading stream must use the same policy, since the descriptor format is the policy's.
      if( _classSerializationPolicy != null ) {
        _classSerializationPolicy.writeClassDescriptor( this, desc );
      } else {
        super.writeClassDescriptor( desc );
      }
    }
  }

  private final class ElementsInputStream extends ObjectInputStream {
    private final Object[] _objects;
    private final IRuleEnforcer _enforcer;

    ElementsInputStream( InputStream in, Object[] objects, IRuleEnforcer enforcer ) throws IOException {
      super( in );
      _objects = objects;
      _enforcer = enforcer;
      // Without this the stream never calls resolveObject.
      enableResolveObject( true );
    }

    @Override
    protected Object resolveObject( Object obj ) throws IOException {
      if( obj instanceof CfeMemento ) {
        CfeMemento memento = (CfeMemento)obj;
        // The graph must still hold an element at that index, or reading fails.
        return getCfe( memento._index, memento._graphId, _enforcer );
      }
      if( obj instanceof ObjectReference ) {
        int index = ((ObjectReference)obj)._index;
        // When the kept objects are absent or too few, the reference cannot be restored.
        if( _objects == null || index >= _objects.length ) {
          throw new NotSerializableException( "Object kept in memory only is not available" ); //$NON-NLS-1$
        }
        return _objects[index];
      }
      return obj;
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      return _classSerializationPolicy != null ? _classSerializationPolicy.readClassDescriptor( this )
                                               : super.readClassDescriptor();
    }

    @Override
    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
      return _classSerializationPolicy != null ? _classSerializationPolicy.resolveClass( desc )
                                               : super.resolveClass( desc );
    }
  }
}
