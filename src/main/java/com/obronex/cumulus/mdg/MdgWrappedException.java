/*
 * Wraps a library exception and reports that exception's message as its own.
 */
package com.obronex.cumulus.mdg;

public class MdgWrappedException extends MdgException {
  com.trifork.mdglib.MdgException cause;
  public MdgWrappedException(com.trifork.mdglib.MdgException e) {
    this.cause = e;
  }

  @Override
  public String getMessage() {
    return cause.getMessage();
  }


}
