package NorvaNo;

import rssbus.RSBException;

/**
 * Finds classes by name for the script engine, in the engine's own class path or in a jar.
 * The kind says what the class is wanted as: 1 an operation or function class, 2 a formatter,
 * 3 an item formatter, 4 a feed formatter, 5 a compiled script.
 */
public interface TypeFinder
{
  /** A finder for the classes of the jar (a path relative to the finder's folder, or absolute). */
  TypeFinder forJar(String jarFile) throws RSBException;

  /** The class of that name as a descriptor, or null when there is none. */
  FormatterDescriptor findType(String typeName, int kind) throws RSBException;
}
