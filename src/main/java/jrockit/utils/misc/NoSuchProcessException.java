/*
 * Checked license exception subtype that only passes its message upward.
 */
package jrockit.utils.misc;

public final class NoSuchProcessException extends ProcessException
{
  public NoSuchProcessException(String message)
  {
    super(message);
  }
}
