/*
 * Patches two methods of JBoss AOP's TransformerCommon. In compileOrLoadClass, each toClass call
 * first offers the class's bytecode to IntegrationFactory.defineReloadableClass with the pool's
 * class loader. The original toClass runs only if that call returns null. Before
 * registerGeneratedClass runs on an AOPClassPool, any CtClass the pool holds locally under that
 * name is detached, and a missing one is ignored. The imports come first because both injected
 * snippets use short names.
 */
package org.zeroturnaround.jrebel.jbossaop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TransformerCommonCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javassist");
    cp.importPackage("org.jboss.aop.classpool");
    cp.importPackage("org.zeroturnaround.javarebel");
    // A missing compileOrLoadClass throws NotFoundException out of process, while failures in
    // registerGeneratedClass are swallowed below.
    patchCompileOrLoadClass(cp, ctClass);
    patchRegisterGeneratedClass(cp, ctClass);
  }

  private void patchRegisterGeneratedClass(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // Matches the overload taking (javassist.ClassPool, String), where $1 is the pool and $2 the
      // class name.
      CtClass[] params = cp.get(new String[] {"javassist.ClassPool", String.class.getName()});
      CtMethod method = ctClass.getDeclaredMethod("registerGeneratedClass", params);
      // Removes the pool's own copy of the class, if present, before the original registration
      // runs.
      method.insertBefore(
          "if ($1 instanceof AOPClassPool) {" +
          "  try {" +
          "    CtClass c = ((AOPClassPool)$1).getLocally($2);" +
          "    c.detach();" +
          "  } catch (NotFoundException e) {" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // ignore
    } catch (CannotCompileException e) {
      // ignore
    }
  }

  private void patchCompileOrLoadClass(ClassPool cp, CtClass ctClass)
                                            throws CannotCompileException, NotFoundException
  {
    // Selects the overload taking (CtClass, CtClass, boolean).
    CtClass[] params = cp.get(new String[] {"javassist.CtClass", "javassist.CtClass", CtClass.booleanType.getName()});
    CtMethod method = ctClass.getDeclaredMethod("compileOrLoadClass", params);
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("toClass".equals(m.getMethodName())) {
          // For a parameterless toClass the CtClass is the receiver $0. When the called toClass
          // takes parameters, the first argument $1 is used as the CtClass.
          int target = 0;
          try {
            CtClass[] params = m.getMethod().getParameterTypes();
            if (params.length > 0) {
              target = 1;
            }
          } catch (NotFoundException e) {
            // Wrapping lets the lookup failure propagate out of edit, which may only throw
            // CannotCompileException.
            throw new CannotCompileException(e);
          }
          // The bytecode is taken from the CtClass before the reloadable define is tried. A null
          // result falls back to the original toClass with its original arguments, and either
          // result becomes the call's value.
          m.replace(
              "{" +
              "  CtClass ctClass = $" + target + ";" +
              "  ClassLoader cl = ctClass.getClassPool().getClassLoader();" + 
              "  String name = ctClass.getName();" +
              "  byte[] bytecode = ctClass.toBytecode();" +
              "  Class result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, null);" +
              "  if (result == null) {" +
              "    result = $proceed($$);" +
              "  } " +
              "  $_ = result;" +
              "}");
        }
      }
    });
  }

}
