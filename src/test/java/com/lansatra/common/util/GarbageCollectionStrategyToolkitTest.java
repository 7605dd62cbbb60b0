package com.lansatra.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class GarbageCollectionStrategyToolkitTest {

    @Test
    void exportKeepsEachStrategyReadable() {
        Properties mark = new Properties();
        mark.setProperty("mark", "parallel");
        String export = GarbageCollectionStrategyToolkit.exportToString(Arrays.asList(
                new GarbageCollectorStrategyWrapper("A", mark),
                new GarbageCollectorStrategyWrapper("B", new Properties())));

        assertEquals("A#mark#parallel#|B#", export);
        GarbageCollectorStrategyWrapper first = new GarbageCollectorStrategyWrapper(export.split("\\|")[0]);
        assertEquals("A", first.getDescription());
        assertEquals(mark, first.getProperties());
        assertEquals("", GarbageCollectionStrategyToolkit.exportToString(Arrays.asList()));
    }
}
