/*
 * Checks JBossAOPPlugin's two entry points: checkDependencies answers by whether the given
 * resource source finds JBoss AOP, and preinit registers processors that change every class in
 * PATCHED, while a later preinit, run once TransformerCommon is already defined, prints a warning
 * and leaves the results as they were.
 */
package org.zeroturnaround.jrebel.jbossaop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class JBossAOPPluginTest {

  static final String[] PATCHED = {"org.jboss.aop.instrument.TransformerCommon", "org.jboss.aop.AspectManager",
      "org.jboss.aop.standalone.AOPTransformer", "org.jboss.aop.SuperClassesFirstWeavingStrategy",
      "org.jboss.aop.classpool.AOPClassPool", "org.jboss.aop.asintegration.core.AspectManagerServiceDelegateJDK5"};

  @Test
  public void dependsOnTheJBossAOPAgentClass() throws Exception {
    AgentLoader aop = new AgentLoader(null);
    // The AgentLoader sees the JBoss AOP jar and the system class path does not, so only the first
    // answer is true.
    assertTrue(new JBossAOPPlugin().checkDependencies(aop, name -> aop.getResource(name.replace('.', '/') + ".class")));
    assertFalse(new JBossAOPPlugin().checkDependencies(aop, name -> ClassLoader.getSystemResource(name.replace('.', '/') + ".class")));
  }

  @Test
  public void patchesJBossAOPOnlyWhenStartedBeforeIt() throws Exception {
    new JBossAOPPlugin().preinit();
    AgentLoader aop = new AgentLoader(null);
    byte[][] patched = new byte[PATCHED.length][];
    for (int i = 0; i < PATCHED.length; i++) {
      patched[i] = IntegrationFactory.getInstance().transform(aop, PATCHED[i], null, null, aop.bytes(PATCHED[i]));
      assertFalse(PATCHED[i], Arrays.equals(aop.bytes(PATCHED[i]), patched[i]));
    }
    // TransformerCommon loaded for good by the plug-in's class loader
    IntegrationFactory.getInstance().defineReloadableClass(ClassLoader.getSystemClassLoader(), PATCHED[0], aop.bytes(PATCHED[0]), null);
    // System.out is swapped only around the second preinit and restored before the assert, so a
    // failure still prints normally.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    new JBossAOPPlugin().preinit();
    System.setOut(out);
    assertTrue(printed.toString().contains("Move jrebel agent before jboss aop agent"));
    for (int i = 0; i < PATCHED.length; i++) {
      // Getting the same bytes as after the first preinit shows the second one added nothing that
      // changes them.
      assertArrayEquals(PATCHED[i], patched[i], IntegrationFactory.getInstance().transform(aop, PATCHED[i], null, null, aop.bytes(PATCHED[i])));
    }
  }

}
