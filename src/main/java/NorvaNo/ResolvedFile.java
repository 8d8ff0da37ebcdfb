package NorvaNo;

import rssbus.RSBException;

/**
 * A file reference that is resolved to a compiled script on demand.
 */
class ResolvedFile implements CompiledScript {

  private String qualifiedName;
  private String name;
  private String location;
  private CompiledScript resolved = null;

  /**
   * Creates a new, unresolved file reference.
   * @param name The file name, relative or absolute.
   * @param location The current working folder.
   * @throws RSBException
   */
  public ResolvedFile(String name, String location) throws RSBException {
    this.name = name;
    this.location = location;

    // The lookup key is the base name plus extension, so folder parts of the name do not affect
    // which script is found.
    qualifiedName = StringUtil.getBaseName(name) + StringUtil.getExtension(name);
  }

  /** Returns whether the file has been resolved. */
  public boolean isResolved() {
    return resolved != null;
  }

  /**
   * Resolves the file reference.
   * @param context The current context.
   * @throws RSBException
   */
  public void resolve(ContextBuilder context) throws RSBException {
    // Throws from setLocationFromPath if no script is found and findScript returns null.
    resolved = FormatterNames.findScript(context, qualifiedName, location, name);
    setLocationFromPath(context, resolved, location, name);
  }

  /** Gets the operation of the resolved script. */
  @Override
  public OperationCall getOperation() {
    // Calling this or execute before resolve throws, because resolved is still null.
    return resolved.getOperation();
  }

  /** The path of the resolved script. */
  @Override
  public String getPath() {
    return resolved.getPath();
  }

  /** Executes the resolved script. */
  @Override
  public void execute(ContextBuilder context) throws RSBException {
    resolved.execute(context);
  }

  /**
   * If path resolution fails, the directory and file name fall back to the given location and the
   * raw file name.
   */
  public static void setLocationFromPath(ContextBuilder base, CompiledScript script,
      String location, String fileName) {
    try {
      fileName = FormatterNames.normalizePath(
          FormatterNames.resolvePath(base, location, fileName));
      int index = fileName.lastIndexOf('/');
      // A slash at index 0 also gives an empty directory, so "/a" resolves to directory "".
      if (index > 0) {
        location = fileName.substring(0, index);
      } else {
        location = "";
      }
    } catch (Exception ignore) {
    }
    script.getOperation().setDirectory(location);
    script.getOperation().setFileName(fileName);
  }

}
