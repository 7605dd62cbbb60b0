/*
 * Holds a garbage collection heuristic's name and description; the package-level constructor
 * yields "<unknown>" with an empty description, which toString renders as "<unknown>, ".
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollectionHeuristic;

public class GCHeuristicImpl implements GarbageCollectionHeuristic {

    private GCHeuristicImpl(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    GCHeuristicImpl ()
    {
        this("<unknown>", "");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return desc;
    }

    public String toString() {
        return name + ", " + desc;
    }

    final String name;
    final String desc;
}
