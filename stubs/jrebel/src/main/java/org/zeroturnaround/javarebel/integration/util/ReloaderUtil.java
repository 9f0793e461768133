package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;

/**
 * Stand-in for the agent SDK's class loader helpers.
 */
public class ReloaderUtil {

  /** Whether the loader has loaded the class already; asking does not load it. */
  public static boolean isLoadedClass(ClassLoader cl, String className) {
    try {
      Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      findLoadedClass.setAccessible(true);
      return findLoadedClass.invoke(cl, className) != null;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

}
