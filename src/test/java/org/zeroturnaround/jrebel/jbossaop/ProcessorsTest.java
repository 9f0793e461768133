/*
 * Loads the patched JBoss AOP classes through fresh AgentLoaders after one preinit of the plug-in,
 * and checks each patch by behaviour: which names are non-advisable, locking in getAdvisors, where
 * TransformerCommon defines classes, how the class pools drop cached classes, and when
 * AspectManagerServiceDelegateJDK5 registers itself and what it returns. The processors stay
 * registered in the shared IntegrationFactory for every test in the class.
 */
package org.zeroturnaround.jrebel.jbossaop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.zeroturnaround.jrebel.jbossaop.AgentLoader.call;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.StackMapTable;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.jrebel.jbossaop.cbp.AspectManagerServiceDelegateJDK5CBP;

/** The JBoss AOP classes that the plug-in patches, loaded through the agent's processors. */
public class ProcessorsTest {

  static final String DELEGATE = "org.jboss.aop.asintegration.core.AspectManagerServiceDelegateJDK5";

  static final byte[] INPUT = {1, 2, 3};

  @BeforeClass
  public static void start() {
    // One preinit serves all tests; each new AgentLoader makes the same processors run again on
    // fresh bytes.
    new JBossAOPPlugin().preinit();
  }

  @Test
  public void agentClassesAreNotAdvisable() throws Exception {
    AgentLoader aop = new AgentLoader(null);
    Object transformer = aop.loadClass("org.jboss.aop.standalone.AOPTransformer").getConstructor().newInstance();
    for (Object target : new Object[] {transformer, call(aop.loadClass("org.jboss.aop.AspectManager"), "instance")}) {
      for (String name : new String[] {"org.zeroturnaround.X", "com.talnolio.X", "java.util.List", null, "com.example.X"}) {
        // Only com.example.X counts as advisable; AspectManager.NON_ADVISABLE alone would accept
        // the org.zeroturnaround and com.talnolio names, so rejecting them comes from the patch.
        assertEquals(name, !"com.example.X".equals(name), call(target, "isNonAdvisableClassName", name));
      }
    }
  }

  @Test
  public void aspectManagerReadsAdvisorsUnderTheLockWithTestHacksOnly() throws Exception {
    // Each check loads AspectManager through a new AgentLoader while the property has the wanted
    // value; clearing it afterwards lets later tests run without test hacks.
    System.setProperty("rebel.enable_test_hacks", "true");
    assertEquals(true, getAdvisorsWaitsForTheLock());
    System.clearProperty("rebel.enable_test_hacks");
    assertEquals(false, getAdvisorsWaitsForTheLock());
  }

  static boolean getAdvisorsWaitsForTheLock() throws Exception {
    Class<?> c = new AgentLoader(null).loadClass("org.jboss.aop.AspectManager");
    Object manager = call(c, "instance");
    Thread reader = new Thread(() -> {
      try {
        call(manager, "getAdvisors");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    Field advisors = c.getDeclaredField("advisors");
    advisors.setAccessible(true);
    // While this thread holds the advisors map's monitor, a reader still alive after 500 ms is
    // taken as blocked on it; once the block exits, the reader can finish.
    synchronized (advisors.get(manager)) {
      reader.start();
      reader.join(500);
      return reader.isAlive();
    }
  }

  @Test
  public void transformerCommonDefinesThroughTheAgentAndDetachesWhatItRegisters() throws Exception {
    AgentLoader aop = new AgentLoader(null);
    ClassLoader generated = new URLClassLoader(new URL[0]), forPackage = new URLClassLoader(new URL[0]);
    CtClass classForPackage = pool(aop, forPackage).makeClass("gen.P");
    Class<?> tc = aop.loadClass("org.jboss.aop.instrument.TransformerCommon");
    // Unpatched, the body would define gen.G in forPackage; landing in generated, the loader of
    // gen.G's own pool, shows it went through the agent.
    Class<?> g = (Class<?>) call(tc, "compileOrLoadClass", classForPackage, pool(aop, generated).makeClass("gen.G"), true);
    assertSame(generated, g.getClassLoader());
    // gen.G is defined there already, so the agent cannot define it and toClass does
    g = (Class<?>) call(tc, "compileOrLoadClass", classForPackage, pool(aop, generated).makeClass("gen.G"), true);
    assertSame(forPackage, g.getClassLoader());

    ClassPool pool = pool(aop, generated);
    pool.makeClass("gen.R");
    // gen.R is cached in the pool and gen.S is not; both names are recorded, and the cached class
    // is detached, since getOrNull then finds nothing because no loader supplies gen.R.
    call(tc, "registerGeneratedClass", pool, "gen.R");
    call(tc, "registerGeneratedClass", pool, "gen.S");
    assertEquals(Set.of("gen.R", "gen.S"), generatedClasses(pool));
    assertNull(pool.getOrNull("gen.R"));
  }

  @Test
  public void weavingStrategyObtainsClassesThatAreNotFrozen() throws Exception {
    AgentLoader aop = new AgentLoader(null);
    Object[] args = {pool(aop, aop), "java.lang.Runnable"};
    Object strategy = aop.loadClass("org.jboss.aop.SuperClassesFirstWeavingStrategy").getConstructor().newInstance();
    CtClass first = (CtClass) call(strategy, "obtainCtClassInfo", args);
    assertSame(first, call(strategy, "obtainCtClassInfo", args));
    // toBytecode freezes the cached class, after which the strategy must hand out a new, unfrozen
    // CtClass.
    first.toBytecode();
    CtClass again = (CtClass) call(strategy, "obtainCtClassInfo", args);
    assertNotSame(first, again);
    assertFalse(again.isFrozen());
  }

  @Test
  public void aopClassPoolForgetsGeneratedClassesThatLeaveItsCache() throws Exception {
    ClassPool pool = pool(new AgentLoader(null), null);
    pool.makeClass("gen.C");
    generatedClasses(pool).add("gen.C");
    // detach removes gen.C from the pool's cache, and the patched pool drops the name from
    // generatedClasses with it.
    pool.get("gen.C").detach();
    assertFalse(generatedClasses(pool).contains("gen.C"));
  }

  static ClassPool pool(AgentLoader aop, ClassLoader loader) throws Exception {
    return (ClassPool) aop.loadClass("org.jboss.aop.classpool.AOPClassPool").getConstructor(ClassLoader.class).newInstance(loader);
  }

  static Collection<String> generatedClasses(ClassPool pool) throws Exception {
    return (Collection<String>) pool.getClass().getField("generatedClasses").get(pool);
  }

  @Test
  public void delegateRegistersItselfWhenJBossAOPRunsAsAnAgent() throws Exception {
    List<String> woven = new ArrayList<>();
    // Each delegate comes from its own AgentLoader, so PluggableInstrumentor's static field is set
    // only for the one built with agent true.
    attach(delegate(false, bytecode -> { woven.add("no agent"); return null; }));
    attach(delegate(true, bytecode -> { woven.add("agent"); return null; }));
    // One transform through the shared IntegrationFactory runs every registered delegate that
    // matches; only the agent one ran.
    IntegrationFactory.getInstance().transform(getClass().getClassLoader(), "x/Y", null, null, INPUT);
    assertEquals(List.of("agent"), woven);
  }

  @Test
  public void delegateWeavesWhileAttachedAndKeepsTheInputWhenWeavingFails() throws Exception {
    byte[] result = {4, 5, 6};
    ClassBytecodeProcessor delegate = delegate(false, bytecode -> result);
    // Before attachTranslator the delegate hands back the same input array, untouched.
    assertSame(INPUT, delegate.process(null, "x.Y", INPUT));
    assertSame(result, attach(delegate).process(null, "x.Y", INPUT));
    delegate = attach(delegate(false, bytecode -> { throw new IllegalStateException("aspect failed"); }));
    // A failing transformer does not escape process: the delegate itself returns the input array.
    assertSame(INPUT, delegate.process(null, "x.Y", INPUT));
  }

  @Test
  public void delegateRecomputesTheFramesOfAResultOfAnotherLength() throws Exception {
    // withoutFrames strips every StackMapTable, so the result's length differs from the input's
    // and the delegate must rebuild the frames.
    ClassBytecodeProcessor delegate = attach(delegate(false, ProcessorsTest::withoutFrames));
    AgentLoader aop = new AgentLoader(null);
    String name = "org.jboss.aop.standalone.AOPTransformer";
    byte[] result = delegate.process(aop, name, aop.bytes(name));
    // Defining the result in the fresh AgentLoader and creating an instance makes the JVM load and
    // verify the returned bytes; a failed define gives null and then a NullPointerException.
    IntegrationFactory.getInstance().defineReloadableClass(aop, name, result, null).getConstructor().newInstance();
  }

  @Test
  public void delegateIsPatchedOnceAndOnlyWherePluggableInstrumentorIsFound() throws Exception {
    AspectManagerServiceDelegateJDK5CBP cbp = new AspectManagerServiceDelegateJDK5CBP();
    byte[] original = new AgentLoader(null).bytes(DELEGATE);
    // Hiding PluggableInstrumentor's class file makes the processor leave the delegate without the
    // ClassBytecodeProcessor interface.
    byte[] alone = cbp.process(new AgentLoader("org/jboss/aop/standalone/PluggableInstrumentor.class"), DELEGATE, original);
    assertEquals(0, new ClassFile(new DataInputStream(new ByteArrayInputStream(alone))).getInterfaces().length);
    byte[] patched = cbp.process(new AgentLoader(null), DELEGATE, original);
    assertEquals(ClassBytecodeProcessor.class.getName(), new ClassFile(new DataInputStream(new ByteArrayInputStream(patched))).getInterfaces()[0]);
    // Processing already patched bytes returns them unchanged, so the interface is not added
    // twice.
    assertArrayEquals(patched, cbp.process(new AgentLoader(null), DELEGATE, patched));
  }

  /** A new delegate whose transformer stands for the aspects. */
  static ClassBytecodeProcessor delegate(boolean agent, UnaryOperator<byte[]> aspects) throws Exception {
    AgentLoader aop = new AgentLoader(null);
    if (agent) {
      // A proxy Instrumentation whose every method does nothing and returns null is what premain
      // stores.
      Object inst = Proxy.newProxyInstance(aop, new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> null);
      call(aop.loadClass("org.jboss.aop.standalone.PluggableInstrumentor"), "premain", "", inst);
    }
    Object delegate = aop.loadClass(DELEGATE).getConstructor().newInstance();
    // The transformer field is replaced after construction, so the aspects run in place of the
    // AOPTransformer the constructor made.
    Field transformer = delegate.getClass().getDeclaredField("transformer");
    transformer.setAccessible(true);
    transformer.set(delegate, new ClassFileTransformer() {
      public byte[] transform(ClassLoader cl, String name, Class<?> c, ProtectionDomain pd, byte[] bytecode) {
        return aspects.apply(bytecode);
      }
    });
    return (ClassBytecodeProcessor) delegate;
  }

  static ClassBytecodeProcessor attach(ClassBytecodeProcessor delegate) throws Exception {
    // attachTranslator is not on ClassBytecodeProcessor, so it is called by reflection; the same
    // delegate is returned for chaining.
    call(delegate, "attachTranslator");
    return delegate;
  }

  static byte[] withoutFrames(byte[] bytecode) {
    try {
      CtClass c = new ClassPool(true).makeClass(new ByteArrayInputStream(bytecode));
      for (MethodInfo method : c.getClassFile().getMethods()) {
        // Only the StackMapTable attributes are removed, so each method keeps its code while the
        // class gets a different length.
        method.getCodeAttribute().getAttributes().removeIf(a -> a instanceof StackMapTable);
      }
      return c.toBytecode();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

}
