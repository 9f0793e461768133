/*
 * Registers bytecode processors that patch JBoss AOP classes as they load, so that AOP weaving
 * works with JRebel class reloading. preinit first checks whether TransformerCommon is already
 * loaded by the plugin's class loader. If it is, the JBoss AOP agent started first and the classes
 * to patch are already loaded, so it only prints a warning banner and registers nothing. Otherwise
 * it binds one processor to each of six JBoss AOP class names. checkDependencies activates the
 * plugin only when the standalone Agent class resource can be found.
 */
package org.zeroturnaround.jrebel.jbossaop;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.jbossaop.cbp.AOPClassPoolCBP;
import org.zeroturnaround.jrebel.jbossaop.cbp.AOPTransformerCBP;
import org.zeroturnaround.jrebel.jbossaop.cbp.AspectManagerCBP;
import org.zeroturnaround.jrebel.jbossaop.cbp.AspectManagerServiceDelegateJDK5CBP;
import org.zeroturnaround.jrebel.jbossaop.cbp.SuperClassesFirstWeavingStrategyCBP;
import org.zeroturnaround.jrebel.jbossaop.cbp.TransformerCommonCBP;

public class JBossAOPPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = JBossAOPPlugin.class.getClassLoader();
    // if already started then only warn and do nothing
    if (ReloaderUtil.isLoadedClass(cl, "org.jboss.aop.instrument.TransformerCommon")) {
      // The banner is echoed rather than logged at a level, so it shows up on the console whatever
      // the logging settings are.
      Logger log = LoggerFactory.getInstance();
      log.echo("");
      log.echo("#################################################################");
      log.echo("!!! Move jrebel agent before jboss aop agent in jvm arguments.");
      log.echo("#################################################################");
      log.echo("");
      // Returning here skips every registration below, so none of the JBoss AOP patches apply in
      // this run.
      return;
    }
    
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.jboss.aop.standalone.AOPTransformer", new AOPTransformerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.jboss.aop.instrument.TransformerCommon", new TransformerCommonCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.jboss.aop.SuperClassesFirstWeavingStrategy", new SuperClassesFirstWeavingStrategyCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.jboss.aop.classpool.AOPClassPool", new AOPClassPoolCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.jboss.aop.AspectManager", new AspectManagerCBP());
    // Unlike the five calls above, this one passes no class loader argument.
    IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.aop.asintegration.core.AspectManagerServiceDelegateJDK5", new AspectManagerServiceDelegateJDK5CBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A null resource means the JBoss AOP standalone agent is not on the class path, and the
    // plugin stays inactive.
    return crs.getClassResource("org.jboss.aop.standalone.Agent") != null;
  }

  public String getId() {
    return "jbossaop_plugin";
  }

  public String getName() {
    return "JBoss AOP plugin";
  }

  public String getDescription() {
    // Returned as an HTML list item, so the text must stay valid inside a list.
    return "<li>Allows for load-time weaving of JBoss AOP aspects. (JRebel agent must be placed before JBoss AOP agent in JVM arguments.)</li>";
  }

  public String getAuthor() {
    // Author and website are both left null.
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
