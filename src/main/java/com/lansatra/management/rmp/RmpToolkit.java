/*
 * Timing helpers and reflection helpers for the management protocol. resetTime marks a start
 * point, and each printDiff then logs the time since that reset and since the previous printDiff.
 * getEncodedClassAsString looks up a class by name through the JVM class library, keeps its
 * declared methods that are neither native nor abstract, and encodes them as "className!encoded".
 * getMethod turns a MethodIdentifier back into a Method of a given class.
 */
package com.lansatra.management.rmp;

import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.Print;
import com.lansatra.common.util.ReflectionToolkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RmpToolkit {
  /**
   * These fields are static and unsynchronized, so every caller shares one pair of timestamps.
   */
  private static long m_diffTimeMajor;
  private static long m_diffTimeMinor;
  
  public static void resetTime(){
    m_diffTimeMajor = System.currentTimeMillis();
    m_diffTimeMinor = m_diffTimeMajor;
  }
  
  public static void printDiff(int marker) {
    long newTime =  System.currentTimeMillis();
    Print.info(marker + " Time: " + (newTime - m_diffTimeMajor) + 
        " Since last: " + (newTime - m_diffTimeMinor));
    m_diffTimeMinor = newTime;
  }
  
  private RmpToolkit() {
  }
  
  public static String getEncodedClassAsString(String className) {
    String encodedArray;
    try {
      encodedArray = ReflectionToolkit.encodeArrayToString(getMethodsFromClass(className));
    } catch (ClassNotFoundException e) {
      // An empty string is how callers learn that no class of that name was found.
      return "";
    }
    return className + "!" + encodedArray;
  }
  
  private static MethodIdentifier[] getMethodsFromClass(String className) throws ClassNotFoundException {
    Collection classes = RmpServer.getJVM().getClassLibrary().getAllClasses(className);
    if(classes.isEmpty()){
      throw new ClassNotFoundException();
    }
    // Several classes may share the name; only the first one returned is described.
    Class c = (Class) classes.iterator().next();
    Method[] declaredMethods = c.getDeclaredMethods();
    List methodIdentifiers = new ArrayList();
    for (int i = 0; i < declaredMethods.length; i++) {
      Method method = declaredMethods[i];
      if(Modifier.isNative(method.getModifiers()) || Modifier.isAbstract(method.getModifiers())){
        continue;
      }
      methodIdentifiers.add(new MethodIdentifier(method));
    }
      
    MethodIdentifier[] identMethods = new MethodIdentifier[methodIdentifiers.size()];
    for (int i = 0; i < methodIdentifiers.size(); i++) {
      identMethods[i] = (MethodIdentifier) methodIdentifiers.get(i);
    }
    return identMethods;
  }
  
  public static Method getMethod(Class c, MethodIdentifier methodIdentifier) throws NoSuchMethodException, ClassNotFoundException {
    // Parameter types are resolved through c's own class loader, so they match the classes c
    // itself refers to.
    return c.getDeclaredMethod(methodIdentifier.getMethodName(), methodIdentifier.getDescriptor().getParameterTypes(c.getClassLoader()));
  }
}
