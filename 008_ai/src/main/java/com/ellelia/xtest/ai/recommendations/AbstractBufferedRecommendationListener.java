package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.api.ai.recommendations.IBufferedRecommendationListener;
import com.ellelia.xtest.common.api.ai.recommendations.IRecommendationListener;

public abstract class AbstractBufferedRecommendationListener implements IBufferedRecommendationListener {

  private final LineBuffer _lineBuffer;
  private final ILineFilter[] _filters;

  public AbstractBufferedRecommendationListener(ILineFilter ... filters) {
    _lineBuffer = new LineBuffer();
    _filters = filters != null ? filters : new ILineFilter[0];
  }

  @Override
  public IRecommendationListener getRecommendationListener() {
    return new IRecommendationListener() {

      @Override
      public void completed() {
        // Lines are pushed as soon as they are complete, before a final unterminated tail is
        // flushed.
        while( _lineBuffer.isLineAvailable() ) {
          notifyLineReady( _lineBuffer.fetchLine() );
        }

        //edge case: if last line was not followed by new line character, it will not be returned by fetchLine
        //We can not handle it in nextChunk() because other lines do not need any additional data and they
        //have to be processed and passed to the user as soon as possible

        String buffer = _lineBuffer.getBuffer();
        // Text after the last line break is otherwise never emitted; it is flushed only at
        // completion.
        if( buffer != null && !buffer.isEmpty()) {
          notifyLineReady( buffer );
        }

        AbstractBufferedRecommendationListener.this.completed();
      }

      @Override
      public void nextChunk(String text) {
        _lineBuffer.appendText( text );
        while( _lineBuffer.isLineAvailable() ) {
          notifyLineReady( _lineBuffer.fetchLine() );
        }
      }
      
      @Override
      public void failed(String msg) {
        AbstractBufferedRecommendationListener.this.failed(msg);
      }
    };
  }

  private void notifyLineReady( String line ) {
    // Filters run in constructor order, each receiving the previous filter's output.
    for( ILineFilter filter: _filters ) {
      line = filter.filter( line );
    }
    nextLine( line );
  }

  @Override
  public void clear() {
    _lineBuffer.clear();
  }

  protected String getBufferContent() {
    return _lineBuffer.getBuffer();
  }
}
