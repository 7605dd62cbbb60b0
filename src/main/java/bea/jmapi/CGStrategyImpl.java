/*
 * Holds a code generation strategy's description, numeric level and optimizing flag, and serves as
 * both CodeGenerationStrategy and OptimizationLevel; getOptimizations always yields an empty list.
 */
package bea.jmapi;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.OptimizationLevel;

import java.util.Collection;
import java.util.Collections;

final class CGStrategyImpl
    implements CodeGenerationStrategy, OptimizationLevel
{
    CGStrategyImpl (String name, int level, boolean optimizing)
    {
        this.name = name;
        this.level = level;
        this.optimizing = optimizing;
    }

    public String getDescription ()
    {
        return name;
    }

    public int getLevel ()
    {
        return level;
    }

    public Collection getOptimizations ()
    {
        return Collections.EMPTY_LIST;
    }

    public boolean isOptimizing ()
    {
        return optimizing;
    }

    public String toString ()
    {
        // For the fallback strategy built in CompilationSystemImpl, this gives "<unknown>(level 0,
        // optimizing)".
        return name  + "(level " + level
                     + (optimizing ? ", optimizing" : ", non-optimizing")
                     + ")";
    }

    private String name;
    int level;
    boolean optimizing;
}
