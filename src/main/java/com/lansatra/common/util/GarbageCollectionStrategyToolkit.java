package com.lansatra.common.util;

import java.util.Iterator;
import java.util.List;

/**
 * Turns lists of garbage collector strategies into strings.
 */
public final class GarbageCollectionStrategyToolkit {

  /**
   * The character that separates the strategies. Each strategy uses "#"
   * inside its own export, so the list uses another one.
   */
  private static final String DELIMITER = "|";

  // private constructor to avoid instantiation
  private GarbageCollectionStrategyToolkit() {
  }

  /**
   * Creates a String holding the export of each strategy, in list order.
   * @param strategies a list of {@link GarbageCollectorStrategyWrapper}
   * @return for example "A#mark#parallel#|B#", empty for an empty list
   * @see GarbageCollectorStrategyWrapper#exportToString()
   */
  public static String exportToString(final List strategies) {
    // 150 is only the initial capacity; the buffer grows for longer lists.
    StringBuffer buf = new StringBuffer(150);
    for (Iterator it = strategies.iterator(); it.hasNext();) {
      // Every element must be a GarbageCollectorStrategyWrapper, or the cast throws
      // ClassCastException.
      buf.append(((GarbageCollectorStrategyWrapper) it.next()).exportToString());
      // The delimiter goes only between entries, so there is no trailing "|".
      if (it.hasNext()) {
        buf.append(DELIMITER);
      }
    }
    return buf.toString();
  }
}
