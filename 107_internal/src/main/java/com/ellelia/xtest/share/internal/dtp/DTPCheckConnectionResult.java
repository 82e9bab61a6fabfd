/*
 * Wraps an asynchronous result and reduces it to a single boolean, which getStatus reports as OK
 * or not OK.
 */
package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.share.api.remote.AsyncCheckConnectionResult;

class DTPCheckConnectionResult extends AsyncCheckConnectionResult {

  private final boolean _value;

  DTPCheckConnectionResult( AsyncResult value ) {
    super( value );
    // A boolean result gives its value directly. Otherwise a Boolean response is unboxed, and any
    // other response, including null, counts as false.
    if( value instanceof AsyncBoolResult ) {
      _value = ((AsyncBoolResult)value).booleanValue();
    } else {
      Object response = value.getResponse();
      if(response instanceof Boolean) {
        Boolean bValue = (Boolean)response;
        _value = bValue.booleanValue();
      } else {
        _value = false;
      }
    }
  }

  @Override
  public IStatus getStatus() {
    return new IStatus() {
      @Override
      public boolean isOK() {
        return _value;
      }
    };
  }
}
