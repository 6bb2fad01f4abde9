/*
 * Keeps one instance, built when Holder is first used; the private constructor prevents others.
 */
package com.mivorio.dev468896.app499259;

public final class Singleton
{
  private Singleton()
  {
  }

  // Lazily created instance holder
  static final class Holder
  {
    public static final Singleton instance = new Singleton();
  }
}
