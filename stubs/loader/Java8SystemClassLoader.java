import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for Java 8's system class loader, which is a URLClassLoader (on Java 9 and newer it is not).
 * Named by -Djava.system.class.loader; it holds no jar until the adapter adds the implementation jar.
 */
public class Java8SystemClassLoader extends URLClassLoader {
  static {
    ClassLoader.registerAsParallelCapable();
  }

  public Java8SystemClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }
}
