/*
 * Abstract checked throwable that must supply getMessage; it extends Throwable directly, so catch
 * (Exception) does not catch it.
 */
package com.obronex.cumulus.mdg;

public abstract class MdgException extends Throwable {

  @Override
  public abstract String getMessage();

}
