package org.jboss.aop.standalone;

/**
 * Stand-in for JBoss AOP's standalone agent class, by which the plug-in finds JBoss AOP.
 */
public class Agent {
}
