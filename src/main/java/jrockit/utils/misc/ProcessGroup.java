/*
 * Collects the component entries that share one product and release, in the order ProcessParser
 * adds them. A lookup by component name returns every match in that order, or throws
 * ProcessException when there is none. The group type is either set explicitly or derived from the
 * types of unexpired components.
 */
package jrockit.utils.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ProcessGroup
{
  public static final String PRODUCT = "product";
  public static final String RELEASE = "release";
  private String product = null;
  private String release = null;
  /**
   * setComponentList replaces this with the caller's list without copying, so changes made through
   * either reference are shared.
   */
  private List componentList = new ArrayList();
  private String groupType = null;

  public String getProduct()
  {
    return this.product;
  }

  public void setProduct(String product)
  {
    this.product = product;
  }

  public String getRelease()
  {
    return this.release;
  }

  public void setRelease(String release)
  {
    this.release = release;
  }

  public void addComponent(Process process)
  {
    this.componentList.add(process);
  }

  public Process getComponent(int index)
  {
    return (Process)this.componentList.get(index);
  }

  /**
   * Matching is exact string equality on each component's name. The Vector is created only on the
   * first match and no match throws, so the result is never null or empty.
   */
  public Vector getComponent(String name)
    throws ProcessException
  {
    Vector matches = null;
    for (int i = 0; i < this.componentList.size(); i++)
    {
      Process process = (Process)this.componentList.get(i);
      if (process.getComponent().equals(name))
      {
        if (matches == null) {
          matches = new Vector();
        }
        matches.add(process);
      }
    }
    if (matches == null) {
      throw new ProcessException("Error: Can not find component " + name + " for " + this.product + " " + this.release + " in the license file.");
    }
    return matches;
  }

  /**
   * getComponent either throws or returns at least one element, so element 0 always exists here.
   */
  public Process getFirstComponent(String name)
    throws ProcessException
  {
    Process process = null;
    Vector matches = getComponent(name);
    if (matches != null) {
      process = (Process)matches.get(0);
    }
    return process;
  }

  public void setComponentList(List componentList)
  {
    this.componentList = componentList;
  }

  public List getComponentList()
  {
    return this.componentList;
  }

  public void setGroupType(String groupType)
  {
    this.groupType = groupType;
  }

  public String getGroupType()
  {
    if (this.groupType != null) {
      return this.groupType;
    }
    // Types in order of precedence; the first one held by an unexpired component wins.
    String[] types = { "ISV||RTK", "IDK", "SDK", "EVAL" };
    Object match = null;
    for (int i = 0; i < types.length; i++) {
      for (int j = 0; j < this.componentList.size(); j++)
      {
        Process process = (Process)this.componentList.get(j);
        // The test is by substring, so a component of type "RTK" or "ISV" falls inside "ISV||RTK"
        // and yields that group type.
        if ((!process.isExpired()) && 
          (types[i].indexOf(process.getType()) > -1)) {
          return types[i];
        }
      }
    }
    // Reached when every component is expired or no component's type falls inside any of the four
    // strings.
    return null;
  }

  public String toString()
  {
    String str = "product=" + getProduct() + "\n";
    str = str + "release=" + getRelease() + "\n";
    for (int i = 0; i < this.componentList.size(); i++)
    {
      Process process = (Process)this.componentList.get(i);
      str = str + process.toString() + "\n";
    }
    return str;
  }
}
