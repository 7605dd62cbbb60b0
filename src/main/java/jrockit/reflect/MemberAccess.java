/*
 * Decides whether two classes share a runtime package by converting them to VM class IDs, then
 * requiring both the same class loader and the same package name.
 */
package jrockit.reflect;

import jrockit.vm.Reflect;

public class MemberAccess
{
  private static boolean isSameClassPackage(Class first, Class second)
  {
    return isSameClassPackage(Reflect.IClass.getID(first), Reflect.IClass.getID(second));
  }

  // Same package means same class loader and same package name.
  private static boolean isSameClassPackage(int firstId, int secondId)
  {
    if (Reflect.IClass.getClassLoader(firstId) != Reflect.IClass.getClassLoader(secondId)) {
      return false;
    }
    return Reflect.IClass.isSamePackage(firstId, secondId);
  }
}
