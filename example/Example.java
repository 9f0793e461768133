import org.jboss.aop.AspectManager;
import org.jboss.aop.asintegration.core.AspectManagerServiceDelegateJDK5;

/** Does what an application server does with JBoss AOP's delegate. */
public class Example {

  public static void main(String[] args) {
    new AspectManagerServiceDelegateJDK5().attachTranslator();
    new Woven();
    System.out.println("Advisors: " + AspectManager.instance().getAdvisors());
  }

  static class Woven {
  }

}
