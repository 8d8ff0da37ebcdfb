package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import rssbus.RSBException;

/**
 * Finds the classes of one jar file. The jar is checked when the finder is made, and its classes
 * are loaded on demand through a class loader of their own (with the engine's classes as parent).
 */
class JarTypeInfo implements TypeFinder
{
  private final String file;
  private final ErrorLogger logger;
  private final URLClassLoader loader;

  JarTypeInfo(String file, ErrorLogger logger) throws IOException
  {
    this.file = file;
    this.logger = logger;
    File f = new File(file);
    // opening it checks that the file is a readable jar
    try (JarFile jar = new JarFile(f))
    {
      // A path that isn't a readable jar throws here, so no finder is made for it.
      jar.size();
    }
    URL url = f.toURI().toURL();
    // The parent is the engine's loader, which is asked first, so engine classes win over
    // same-named jar classes.
    this.loader = new URLClassLoader(new URL[] { url }, JarTypeInfo.class.getClassLoader());
  }

  @Override
  public TypeFinder forJar(String jarFile) throws RSBException
  {
    // The same file by absolute path reuses this finder and its loader; any other path gets a new
    // loader.
    if (new File(jarFile).getAbsoluteFile().equals(new File(file).getAbsoluteFile())) return this;
    try
    {
      return new JarTypeInfo(jarFile, logger);
    }
    catch (IOException e)
    {
      throw new RSBException("rsb:typefinder", "Could not load Jar file '" + jarFile + "'. Reason: " + e.getMessage());
    }
  }

  @Override
  public FormatterDescriptor findType(String typeName, int kind) throws RSBException
  {
    try
    {
      // The true flag runs static initializers on load. A missing class, or a missing dependency
      // of one, gives null rather than an error.
      return new FormatterDescriptor(Class.forName(typeName, true, loader));
    }
    catch (ClassNotFoundException | NoClassDefFoundError e)
    {
      return null;
    }
  }
}
