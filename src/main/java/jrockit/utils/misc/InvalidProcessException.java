/*
 * Checked license exception subtype that only passes its message upward.
 */
package jrockit.utils.misc;

public final class InvalidProcessException extends ProcessException
{
  public InvalidProcessException(String message)
  {
    super(message);
  }
}
