/*
 * Turns the JBoss AOP service delegate into a ClassBytecodeProcessor, so the delegate's existing
 * transformer runs inside JRebel's class processing. It returns early if the class already
 * implements that interface or if PluggableInstrumentor cannot be found. Otherwise it adds an
 * attached flag and a logger, makes each constructor register the instance when an instrumentor
 * exists, and turns attachTranslator and detachTranslator into flag setters. The added process
 * method returns the input unchanged while detached. It also falls back to the input when
 * transform throws (the exception is logged) or returns null. Frames are recomputed only when the
 * length changes: 1200 bytes in and 1340 out triggers a recompute.
 */
package org.zeroturnaround.jrebel.jbossaop.cbp;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AspectManagerServiceDelegateJDK5CBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // already instrumented? exit immediately
    if (Arrays.asList(ctClass.getInterfaces()).contains(cp.get(ClassBytecodeProcessor.class.getName()))) return;

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.aop.standalone");
    
    // JBoss AOP standalone instrumentor may be absent
    try {
      // Used only as an existence check, and the returned class is discarded.
      cp.get("org.jboss.aop.standalone.PluggableInstrumentor");
    } catch (NotFoundException e) {
      // no JBossAOP found, exit immediately
      return;
    }
    
    // add implements ClassBytecodeProcessor
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    
    // add attached flag and logger
    ctClass.addField(CtField.make("private boolean attached;", ctClass));
    // Static, so all instances share one logger named JBoss-AOP.
    ctClass.addField(CtField.make(
        "private static final Logger jrLog = LoggerFactory.getLogger(\"JBoss-AOP\");", ctClass));
    
    // register as integration processor on every constructor
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // insertAfter runs at the end of the constructor body, so the instance is built before it is
      // registered. An instance created while no instrumentor exists is never registered.
      constructor.insertAfter(
            "if (PluggableInstrumentor.getInstrumentor() != null) {" +
              "  IntegrationFactory.getInstance().addIntegrationProcessor($0, false);" +
            "}"
          );
    }
    
    // patch attach/detachTranslator
    ctClass.getDeclaredMethod("attachTranslator").setBody("{  attached = true;}");
    // setBody drops the original attach and detach logic entirely, so the translator now works
    // only through process, and only while attached is true.
    ctClass.getDeclaredMethod("detachTranslator").setBody("{  attached = false;}");
    
    // add process method
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (!attached)" +
        "    return bytecode;" +
        "" +
        "  byte[] result = null;" +
        "  try {" +
        "    result = transformer.transform(cl, classname, null, null, bytecode);" +
        "  }" +
        "  catch (Exception e) {" +
        "    jrLog.warn(\"Caught exception that would be ignored without JRebel: \", e);" +
        "  }" +
        "  if (result != null && result.length != bytecode.length) {" +
        "    result = MiscIntegrationFactory.getInstance().recomputeFrames(cl, result);" +
        "  }" +
        "  return result != null ? result : bytecode;" +
        "}", ctClass));
  }
  
  /**
   * process exits early when PluggableInstrumentor is missing, so the output differs with its
   * presence and the cache key must include it.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // cache key depends on the presence of PluggableInstrumentor
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.jboss.aop.standalone.PluggableInstrumentor"});
  }

}
