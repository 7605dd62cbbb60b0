/*
 * Checked exception for license errors; the no-argument form supplies a fixed default message.
 */
package jrockit.utils.misc;

public class ProcessException extends Exception
{
  public ProcessException()
  {
    super("Got license exception.");
  }

  public ProcessException(String message)
  {
    super(message);
  }
}
