/*
 * Exposes the JVM logging system as a management bean. It indexes every logging module under its
 * name and each alias, lists distinct module names, reports a module's name, aliases and default
 * level as open-type composite data, and reads and sets levels. The index is built once at
 * construction, so modules added later cannot be looked up. An unknown name yields a null module,
 * which makes getLevel, setLevel and getLogModuleInfo throw NullPointerException.
 */
package bea.jrockit.management;

import com.bea.jvm.LoggingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class Log extends BeanBase implements LogMBean {

    /**
     * Several keys can map to the same module: its name plus each alias.
     */
    private final HashMap<String, LoggingModule> modules =
            new HashMap<String, LoggingModule>();

    /**
     * Used both as item names and as item descriptions of the composite type, and again as keys
     * when data is built.
     */
    private static final String[] ITEM_NAMES = { "name", "aliases",
            "defaultlevel" };

    private static final CompositeType COMPOSITE_TYPE;

    static {
        // Built once at class load; an OpenDataException there aborts class initialization with
        // InternalError.
        CompositeType myType = null;
        try {
            myType = new CompositeType("LogModule",
                    "Information about a log module.", ITEM_NAMES,
                    ITEM_NAMES, new OpenType[] {SimpleType.STRING,
                                new ArrayType(1, SimpleType.STRING),
                                SimpleType.STRING});
        } catch (OpenDataException e) {
            throw new InternalError(
                    "Could not create the LogModule composite type: "
                            + e.getMessage());
        }
        COMPOSITE_TYPE = myType;
    }

    public Log(JVMManagement mgmt) {
        super(mgmt);

        // Walks the modules that exist at construction time; later changes to the module set are
        // not picked up.
        for (Iterator<?> i = jvm.getLoggingSystem().getModules().iterator(); i.hasNext();) {
            // aliases overwrite actual names...
            LoggingModule m = (LoggingModule) i.next();
            modules.put(m.getName(), m);
            for(Iterator<?> j = m.getAliases().iterator();j.hasNext();) {
                String s = (String) j.next();
                modules.put(s, m);
            }
        }
    }

    /**
     * Accepts a module name or an alias; anything else gives null.
     */
    private LoggingModule getModule(String name) {
        return modules.get(name);
    }

    public String getLevel(String name) {
        LoggingModule module = getModule(name);
        return module.getLevel();
    }

    /**
     * Copies the alias collection in iteration order into a String array, to match the
     * ArrayType(1, STRING) item.
     */
    private String[] aliases(LoggingModule matchingModule) {
        Collection<?> c = matchingModule.getAliases();
        String[] res = new String[c.size()];
        int n = 0;
        for(Iterator<?> i = c.iterator();i.hasNext();) {
            res[n++] = (String) i.next();
        }
        return res;
    }

    /**
     * Built from map values, where a module stands once for its name and once more for each alias;
     * each name is listed once.
     */
    public List<String> getLogModuleNames() {
        ArrayList<String> res = new ArrayList<String>(modules.size());
        for (LoggingModule m : modules.values()) {
            // Several keys share one module, so contains filters out repeats; the order follows
            // HashMap iteration.
            if (!res.contains(m.getName()))
                res.add(m.getName());
        }
        return res;
    }

    /**
     * The current level is not part of this data, only the default. An OpenDataException gives
     * null instead of throwing.
     */
    public CompositeData getLogModuleInfo(String name) {
        LoggingModule module = getModule(name);
        try {
            return new CompositeDataSupport(COMPOSITE_TYPE, ITEM_NAMES,
                    new Object[] {module.getName(), aliases(module),
                            module.getDefaultLevel()});
        } catch (OpenDataException e) {
            return null;
        }
    }

    public List<String> getLevels() {
        return jvm.getLoggingSystem().getLevels();
    }

    /**
     * Because aliases map to the same object, setting a level through an alias changes the whole
     * module.
     */
    public void setLevel(String name, String level) {
        LoggingModule module = getModule(name);
        module.setLevel(level);
    }

}
