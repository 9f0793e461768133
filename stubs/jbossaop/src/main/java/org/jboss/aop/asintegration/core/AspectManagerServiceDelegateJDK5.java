package org.jboss.aop.asintegration.core;

import java.lang.instrument.ClassFileTransformer;

import org.jboss.aop.standalone.AOPTransformer;
import org.jboss.aop.standalone.PluggableInstrumentor;

/**
 * Stand-in for JBoss AOP's application server delegate, by which a server switches load-time
 * weaving on and off.
 */
public class AspectManagerServiceDelegateJDK5 {

  protected ClassFileTransformer transformer = new AOPTransformer();

  public void attachTranslator() {
    PluggableInstrumentor.getInstrumentor().addTransformer(transformer);
  }

  public void detachTranslator() {
    PluggableInstrumentor.getInstrumentor().removeTransformer(transformer);
  }

}
