/*
 * Patches JBoss AOP's AspectManager at load time. When rebel.enable_test_hacks is set, every
 * keySet call inside getAdvisors is replaced by a HashSet copy made while synchronized on the map,
 * so callers iterate a snapshot rather than the live key view. In every case
 * isNonAdvisableClassName reports names under org.zeroturnaround. or com.talnolio. as
 * non-advisable, and a missing method is skipped. getCachingPolicy keys cached results on the same
 * flag.
 */
package org.zeroturnaround.jrebel.jbossaop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AspectManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The java.util import lets the injected HashSet resolve without a package.
    cp.importPackage("java.util");
    // special support for tests
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      ctClass.getDeclaredMethod("getAdvisors").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matches by method name only, so any keySet call in getAdvisors is rewritten, whatever
          // its receiver.
          if ("keySet".equals(m.getMethodName()))
            m.replace(
                "{" +
                "  synchronized ($0) {" +
                "    $_ = new HashSet($proceed($$));" +
                "  }" +
                "}"
            );
        }
      });
    }
    try {
      ctClass.getDeclaredMethod("isNonAdvisableClassName").insertBefore(
          "{" +
          "  if ($1 != null && ($1.startsWith(\"org.zeroturnaround.\") || $1.startsWith(\"com.talnolio.\"))) {" +
          "    return true;" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) {
      // ignore
    }
  }
  
  /**
   * Without the flag in the key, bytecode patched with the hack could be served to a run that has
   * the hack off, or the reverse.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // cache key depends on whether test hacks are enabled
    return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"));
  }

}
