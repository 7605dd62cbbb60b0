package com.lansatra.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class ReflectionToolkitTest {

    @Test
    void methodsSurviveEncodingAndResolveAgain() throws Exception {
        Method[] methods = {
            String.class.getMethod("valueOf", char[].class),
            String.class.getMethod("regionMatches", boolean.class, int.class, String.class, int.class, int.class),
            Object.class.getMethod("toString")
        };
        MethodIdentifier[] ids = new MethodIdentifier[methods.length];
        for (int i = 0; i < methods.length; i++) {
            ids[i] = new MethodIdentifier(methods[i]);
        }
        String encoded = ReflectionToolkit.encodeArrayToString(ids);
        assertFalse(encoded.contains("!"), encoded);

        MethodIdentifier[] back = ReflectionToolkit.decodeArrayFromString(encoded);
        assertEquals(methods.length, back.length);
        for (int i = 0; i < methods.length; i++) {
            Class c = Class.forName(back[i].getClassName());
            assertEquals(methods[i], c.getDeclaredMethod(back[i].getMethodName(),
                    back[i].getDescriptor().getParameterTypes(c.getClassLoader())));
        }
        assertEquals(0, ReflectionToolkit.decodeArrayFromString(ReflectionToolkit.encodeArrayToString(new MethodIdentifier[0])).length);
    }

    @Test
    void identifierFromDescriptorGivesParameterTypes() throws Exception {
        MethodIdentifier id = new MethodIdentifier("java.lang.String", "indexOf", "(Ljava.lang.String;I)I");
        assertEquals("indexOf", id.getMethodName());
        assertArrayEquals(new Class[] {String.class, int.class},
                id.getDescriptor().getParameterTypes(getClass().getClassLoader()));
        assertThrows(MalformedDescriptorException.class,
                () -> new MethodIdentifier("java.lang.String", "indexOf", "(Ljava.lang.String"));
    }

    @Test
    void decodingRefusesAMethodWithoutThreeParts() {
        assertThrows(MalformedDescriptorException.class,
                () -> ReflectionToolkit.decodeArrayFromString("java.lang.Object#toString"));
    }
}
