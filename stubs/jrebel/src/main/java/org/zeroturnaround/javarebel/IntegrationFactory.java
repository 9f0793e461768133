package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the agent's integration registry and the agent itself: premain starts the plug-ins
 * named in the agent argument, and each loading class passes through the processors that match it.
 */
public class IntegrationFactory implements ClassFileTransformer {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  /** Each: the class loader (null for any), the class name (null for every class), the processor. */
  private final List<Object[]> processors = new CopyOnWriteArrayList<>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public static void premain(String plugins, Instrumentation inst) throws ReflectiveOperationException {
    inst.addTransformer(INSTANCE);
    for (String name : plugins.split(",")) {
      Plugin plugin = (Plugin) Class.forName(name).getDeclaredConstructor().newInstance();
      boolean enabled = plugin.checkDependencies(ClassLoader.getSystemClassLoader(),
          className -> ClassLoader.getSystemResource(className.replace('.', '/') + ".class"));
      LoggerFactory.getInstance().echo(plugin.getName() + " (" + plugin.getId() + ") is " + (enabled ? "enabled" : "disabled"));
      if (enabled) {
        plugin.preinit();
      }
    }
  }

  /** For the class loaded by that class loader or a loader below it. */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.add(new Object[] {cl, className, processor});
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean flag) {
    addIntegrationProcessor(null, null, processor);
  }

  /** The class defined in the loader, or null where it cannot be. */
  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass",
          String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class<?>) define.invoke(cl, name, bytecode, 0, bytecode.length, pd);
    } catch (Exception e) {
      return null;
    }
  }

  public byte[] transform(ClassLoader cl, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytecode) {
    String name = className.replace('/', '.');
    for (Object[] p : processors) {
      if ((p[1] == null || p[1].equals(name)) && (p[0] == null || isBelow(cl, (ClassLoader) p[0]))) {
        try {
          bytecode = ((ClassBytecodeProcessor) p[2]).process(cl, name, bytecode);
        } catch (Exception e) {
          LoggerFactory.getInstance().warn("Processing " + name + " failed, its bytes are kept: ", e);
        }
      }
    }
    return bytecode;
  }

  private static boolean isBelow(ClassLoader cl, ClassLoader ancestor) {
    while (cl != null && cl != ancestor) {
      cl = cl.getParent();
    }
    return cl != null;
  }

}
