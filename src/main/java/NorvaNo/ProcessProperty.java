package NorvaNo;

/**
 * The name of a process property being read; names compare without regard to case.
 */
public class ProcessProperty
{
  private final String name;

  public ProcessProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean matches(String other) {
    // A null other gives false; a null name throws here.
    return name.equalsIgnoreCase(other);
  }
}
