package org.zeroturnaround.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.MethodInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Stand-in for the agent SDK's helpers: rebuilds the stack map frames of a changed class.
 */
public class MiscIntegrationFactory {

  public static MiscIntegrationFactory getInstance() {
    return new MiscIntegrationFactory();
  }

  public byte[] recomputeFrames(ClassLoader cl, byte[] bytecode) {
    return new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        for (MethodInfo method : ctClass.getClassFile().getMethods()) {
          method.rebuildStackMapIf6(cp, ctClass.getClassFile());
        }
      }
    }.process(cl, (String) null, bytecode);
  }

}
