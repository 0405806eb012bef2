/*
 * Callback receiving a single untyped object through its accept method.
 */
package com.renrelix.TY_awty_4022L;

public abstract interface Listener 
{
  public abstract void accept(Object obj);
}
