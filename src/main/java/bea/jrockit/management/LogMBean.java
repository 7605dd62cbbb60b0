/*
 * Management interface for listing log modules and reading or changing their levels; its object
 * name is the console namespace plus type=Log.
 */
package bea.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface LogMBean {
    
    /** The Log MBean name. */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=Log";
    
    List<String> getLogModuleNames();
    
    CompositeData getLogModuleInfo(String name);
    
    String getLevel(String name);

    void setLevel(String name, String level);

    List<String> getLevels();
}
