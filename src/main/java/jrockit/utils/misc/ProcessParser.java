/*
 * Reads license text once per instance, splits it into group strings with ProcessParserHelper, and
 * builds ProcessGroup objects holding one Process per component entry. The reader is either
 * supplied or opened from ProcessUtil.getProcessPathName. It is closed after reading, so each
 * instance parses its source only once and later calls reuse the cached group strings.
 */
package jrockit.utils.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProcessParser
{
  private InputStreamReader isr = null;
  private List processGroupStrList = null;

  public ProcessParser(InputStreamReader isr)
  {
    this.isr = isr;
  }

  public ProcessParser()
  {
  }

  /**
   * Each group string is rebuilt through getProcessGroup using its own product and release. When
   * there are no group strings, the result is null rather than an empty list.
   */
  public List getProcessGroupList()
    throws ProcessException
  {
    getProcessGroupStrList();
    ArrayList list = null;
    Object current = null;
    for (int i = 0; i < this.processGroupStrList.size(); i++)
    {
      String groupStr = (String)this.processGroupStrList.get(i);
      if (list == null) {
        list = new ArrayList();
      }
      list.add(getProcessGroup(ProcessParserHelper.getProduct(groupStr), ProcessParserHelper.getRelease(groupStr)));
    }
    return list;
  }

  /**
   * The helper pipeline runs only while no list is cached: it joins the reader's text, strips
   * comment blocks, then splits the text into groups. Any failure becomes a single
   * ProcessException with a fixed message. The reader is closed on every call, even when the list
   * was already cached.
   */
  private void getProcessGroupStrList()
    throws ProcessException
  {
    try
    {
      if (this.processGroupStrList == null)
      {
        if (this.isr == null) {
          this.isr = getProcessFileStream();
        }
        this.processGroupStrList = ProcessParserHelper.getGroupList(ProcessParserHelper.inMemoryRemoveCommentBlocks(ProcessParserHelper.getChainedStr(this.isr)));
      }
    }
    catch (Exception e)
    {
      throw new ProcessException("Exception occurred while reading the license file.");
    } finally {
      if (this.isr != null)
        try
        {
          this.isr.close();
        }
        catch (Exception e)
        {
        }
    }
  }

  /**
   * Each component string becomes a Process holding the product and release as stored in the file,
   * its Properties, and the gen type from ProcessUtil.
   */
  public ProcessGroup getProcessGroup(String product, String release)
    throws ProcessException
  {
    getProcessGroupStrList();
    ProcessGroup group = new ProcessGroup();
    String groupStr = ProcessParserHelper.getGroup(product, release, this.processGroupStrList);
    if (groupStr == null) throw new ProcessException("Error: Can not find: " + product + " " + release + " in the license file.");
    String groupProduct = ProcessParserHelper.getProduct(groupStr);
    String groupRelease = ProcessParserHelper.getRelease(groupStr);
    group.setProduct(groupProduct);
    group.setRelease(groupRelease);
    List components = ProcessParserHelper.getComponentList(groupStr);
    for (int i = 0; i < components.size(); i++)
    {
      Properties componentProp = ProcessParserHelper.getComponentProp((String)components.get(i));
      Process process = new Process(groupProduct, groupRelease);
      process.setProperties(componentProp);
      process.setGenType(ProcessUtil.getGenType(componentProp));
      group.addComponent(process);
    }
    return group;
  }

  /**
   * Any failure is rethrown as a plain Exception that carries only the original message.
   */
  private InputStreamReader getProcessFileStream()
    throws Exception
  {
    Object stream = null;
    try
    {
      File file = ProcessUtil.getProcessPathName();
      return new InputStreamReader(new FileInputStream(file));
    }
    catch (Exception e)
    {
      throw new Exception(e.getMessage());
    }
  }
}
