/*
 * Gives read access to the performance counters a VM publishes, by attaching read-only to its perf
 * data buffer through Perf and listing counters via PerfInstrumentation. A shared instance for VM
 * id 0 is built at class load. The acquire methods check AllPermission when a security manager is
 * installed, and any other id gets a fresh instance per call. The counter list is read once and
 * cached until forceUpdate is passed, and lookups by exact name or regex go through that cached
 * list.
 */
package jrockit.ext.counter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.AllPermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.management.counter.Counter;
import sun.management.counter.perf.PerfInstrumentation;
import jdk.internal.perf.Perf;

public final class Counters
{
  private static final Counters instance = new Counters( 0 );

  private int vmid;

  private Counters( int vmid )
  {
    this.vmid = vmid;
    perfInstr = getPerfInstrumentation( vmid );
  }

  private PerfInstrumentation perfInstr = null;
  private boolean noPerfData = false;

  /**
   * An empty buffer or an IllegalArgumentException from attach sets noPerfData, so this and every
   * later call return null and the counter list stays empty; an IOException becomes InternalError.
   */
  private synchronized PerfInstrumentation getPerfInstrumentation(int vmId)
  {
    if (noPerfData || perfInstr != null)
      return perfInstr;

    Perf p = AccessController.doPrivileged(new Perf.GetPerfAction());
    try {
      ByteBuffer buffer = p.attach(vmId, "r");
      if (buffer.capacity() == 0) {
        noPerfData = true;
        return null;
      }
      perfInstr = new PerfInstrumentation(buffer);
    }
    catch (IllegalArgumentException iae) {
      noPerfData = true;
      return null;
    }
    catch (IOException ioe) {
      throw new InternalError(ioe.getMessage());
    }
    return perfInstr;
  }

  public static Counters acquire() {
    if (System.getSecurityManager() != null) {
      System.getSecurityManager().checkPermission( new AllPermission() );
    }

    return instance;
  }

  public static Counters acquire( int vmid ) {
    if (vmid == 0) {
      return acquire();
    }

    if (System.getSecurityManager() != null) {
      System.getSecurityManager().checkPermission( new AllPermission() );
    }

    return new Counters( vmid );
  }

  private List<Counter> counters;

  /**
   * With no buffer attached, forceUpdate still yields the empty list, because this method never
   * retries the attach.
   */
  public  synchronized List<Counter> getPerformanceCounters( boolean forceUpdate )
  {
    if (counters != null && !forceUpdate)
        return counters;

    if ( perfInstr == null) {
        counters = Collections.EMPTY_LIST;
    }
    else {
        counters = Collections.unmodifiableList(perfInstr.getAllCounters());
    }
    return counters;
  }

  public synchronized List<Counter> getPerformanceCounters() {
    return getPerformanceCounters( false );
  }

  public Counter getPerformanceCounter(String name) {
    for (Counter counter : getPerformanceCounters()) {
      if (name.equals(counter.getName()))
        return counter;
    }
    return null;
  }


  public List<Counter> findPerformanceCounters(String regex) {
    // lookingAt anchors only at the start of the name, so the pattern java\.gc matches
    // java.gc.time but not sun.java.gc.
    Matcher matcher = Pattern.compile(regex).matcher("");
    List<Counter> list = new ArrayList<Counter>();
    for (Counter counter : getPerformanceCounters()) {
      matcher.reset(counter.getName());
      if (matcher.lookingAt())
        list.add(counter);
    }
    return list;
  }

  public String toString() {
    return "Counters for VM " + this.vmid;
  }

}
