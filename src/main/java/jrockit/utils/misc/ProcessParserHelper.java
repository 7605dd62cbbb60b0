/*
 * Extracts license groups, components and their attributes from a license XML text using plain
 * substring searches rather than an XML parser. All methods are static and keep no state, and each
 * one's output fits the next: getChainedStr joins the file into one line,
 * inMemoryRemoveCommentBlocks can drop comments, getGroupList splits out license-group elements,
 * getGroup selects one by product and release, getComponentList splits its license elements, and
 * getComponentProp turns each element's attributes into Properties.
 */
package jrockit.utils.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProcessParserHelper {

  public static final String GROUP_A = "<license-group";
  public static final String GROUP_B = "</license-group>";

  public static final String ELEMENT_A = "<license";
  public static final String ELEMENT_B = "/>";

  public static final String COMMENT_A = "<!--";
  public static final String COMMENT_B = "-->";

  public static final String PROCESS_NAME = "license.bea";

  /**
   * Read all lines from a reader into one string, trimming each line
   */
  public static String getChainedStr(InputStreamReader isr) throws Exception {

    BufferedReader reader = new BufferedReader(isr);
    String line = null ;
    StringBuffer buf = new StringBuffer();

    // Lines are trimmed and joined with no separator, so "a " and " b" become "ab"; the result
    // holds no newlines.
    while ((line = reader.readLine()) != null) {
      buf.append(line.trim());
    }

    return buf.toString();
  }

  /**
   * Get group list from a xml string, and not to remove comments
   */
  public static List getGroupList(String xml) throws ProcessException {
    String work = new String(xml);
    List groupList = new ArrayList();

    int start;
    int end;
    // Each pass takes text from the first group start through the first group end tag, then
    // continues after that end tag; comments are kept, so a commented-out group is returned too.
    while (work.indexOf(GROUP_A) != -1) {
      start = work.indexOf(GROUP_A);
      end = work.indexOf(GROUP_B);
      groupList.add(work.substring(start, end + GROUP_B.length()));
      if (end == -1) {
        //impossible in normal condition
        throw new ProcessException("Error: License file has been tampered.");
      }
      work = work.substring(end + GROUP_B.length());
    }

    return groupList;
  }

  /**
   * To find the group xml string by product and release string
   */
  public static String getGroup(String product, String release, List groupList) {
    StringBuffer thisProduct = new StringBuffer(product);
    int index;
    // Deletes every space from the product; the inner while stays on one index so a run of spaces
    // is fully removed.
    for (index = 0; index < thisProduct.length(); index++) {
      while (index < thisProduct.length() && thisProduct.charAt(index) == ' ') {
        thisProduct.delete(index, index + 1);
      }
    }
    String string1;
    for (int i = 0; i < groupList.size(); i++) {
      string1 = (String) groupList.get(i);
      StringBuffer buf = new StringBuffer(string1);
      for (index = 0; index < buf.length(); index++) {
        while (index < buf.length() && buf.charAt(index) == ' ') {
          buf.delete(index, index + 1);
        }
      }
      // Matching uses space-free text, so a group with product="Foo Bar" release="1.0" matches
      // product "Foo Bar" or "FooBar"; release is not stripped, so one with spaces never matches.
      // The first match is returned unstripped, or null if none.
      String string2 = new StringBuffer().append("product=\"").append(thisProduct.toString()).append("\"").append("release").append("=\"").append(release).append("\">").toString();
      if (buf.toString().indexOf(string2) != -1) {
        return string1;
      }
    }
    //nothing find
    return null;
  }

  public static String getProduct(String groupStr) {
    // Returns the text between the first two quotes after the first "product"; for
    // product="JRockit" release="1.0" it gives JRockit.
    String string2 = groupStr.substring(groupStr.indexOf("product"));
    string2 = string2.substring(string2.indexOf("\"") + 1);
    string2 = string2.substring(0, string2.indexOf("\""));
    return string2.trim();
  }

  public static String getRelease(String groupStr) {
    String string2 = groupStr.substring(groupStr.indexOf("release"));
    string2 = string2.substring(string2.indexOf("\"") + 1);
    string2 = string2.substring(0, string2.indexOf("\""));
    return string2.trim();
  }

  /**
   * Get component list from a group string
   */
  public static List getComponentList(String groupStr) throws ProcessException {
    // The search starts at product= so the group's opening tag, which also begins with <license,
    // is not taken as a component.
    String work = new String(groupStr.substring(groupStr.indexOf("product=")));

    List componentList = new ArrayList();
    int start, end;
    while (work.indexOf(ELEMENT_A) != -1) {
      start = work.indexOf(ELEMENT_A);
      end = work.indexOf(ELEMENT_B);
      // Each component is the text after <license up to the first />, so <license
      // component="jit"/> yields component="jit" with its leading space.
      componentList.add(work.substring(
              start + ELEMENT_A.length(), end));
      if (end == -1) {
        //impossible in normal condition
        throw new ProcessException("Error: License file has been tampered.");
      } 
      work = new String(work.substring(end + ELEMENT_B.length()));
    }
    return componentList;
  }

  public static Properties getComponentProp(String component) {
    String work = new String(component);
    Properties prop = new Properties();

    String name, value;

    // Each pass reads a name up to the next =, the value between the next two quotes, then cuts
    // past the closing quote; component="jit" expires="never" gives component=jit and
    // expires=never. A repeated name keeps its last value, and input without = gives empty
    // Properties.
    while (work.indexOf("=") != -1) {
      name = work.substring(0, work.indexOf("="));
      work = work.substring(work.indexOf("\"") + 1);
      value = work.substring(0, work.indexOf("\""));
      prop.setProperty(name.trim(), value.trim());
      work = work.substring(work.indexOf("\"") + 1);
    }
    return prop;
  }

  /**
   * Remove all comment blocks in a given in-memory String.
   */
  public static String inMemoryRemoveCommentBlocks(String document) {
    // A null document is returned as null.
    if (document == null) return null;

    int start = 0;
    int end = 0;
    // Each pass cuts from the first "<!--" through the first "-->" after it. An unterminated
    // comment cuts to the end. For example, "a<!--x-->b" becomes "ab".
    while ((start = document.indexOf(COMMENT_A)) > -1) {
      end = document.indexOf(COMMENT_B, start);

      int endNextIndex;
      if (end == -1) endNextIndex = document.length();
      else endNextIndex = end + COMMENT_B.length();

      document = new StringBuffer().append(
              document.substring(0, start)).append(
              document.substring(endNextIndex, document.length())).toString();
    }
    return document;
  }
}
