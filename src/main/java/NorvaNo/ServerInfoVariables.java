package NorvaNo;

import java.util.Vector;

/**
 * Exposes properties of the runtime environment under the "_about" name.
 */

class ServerInfoVariables extends AbstractVariableSet {
  private ContextBuilder builder = null;

  public String name = "*";

  Vector names = new Vector();

  /**
   * Instantiates the class and initializes the list of available standard names.
   * @param conn the base context supporting this instance
   */
  public ServerInfoVariables(ContextBuilder conn) {
    namespace = "_about";
    builder = conn;
    // Only these names are listed, and getValue answers each of them.
    names.add("nodeid");
    names.add("ec2nodeid");
    names.add("ec2instanceid");
    names.add("sno");
    names.add("approot");
    names.add("appbin");
    names.add("env");
  }

  /**
   * extracts some property of the environment
   * @param name a required name of the property to be retrieved
   * @param encode unused
   * @return the property value, or null for an unknown name
   */
  @Override
  public String getValue(String name, boolean encode) {
    // Names match ignoring case, and missing values become an empty string rather than null.
    if ( name.equalsIgnoreCase("nodeid") )
      return (NodeInfo.getNodeId() == null) ? "" : NodeInfo.getNodeId() ;
    if ( name.equalsIgnoreCase("sno")  )
      return (builder.settings.serialNumber == null) ? "" : builder.settings.serialNumber ;
    if ( name.equalsIgnoreCase("approot")  )
      return (builder.settings.appRoot == null) ? "" : builder.settings.appRoot ;
    if ( name.equalsIgnoreCase("appbin")  )
      return (builder.settings.appBin == null) ? "" : builder.settings.appBin ;
    // The env value is always the constant "jdbc".
    if ( name.equalsIgnoreCase("env") )
      return ("jdbc" == null) ? "" : "jdbc" ;
    if ( name.equalsIgnoreCase("ec2nodeid")) {
      String temp = Ec2Metadata.getInstanceId();
      // An empty instance id yields an empty string, otherwise it is turned into a node id.
      return (FormatterNames.isEmpty(temp)) ? "" : NodeInfo.toNodeId(temp);
    }
    if ( name.equalsIgnoreCase("ec2instanceid")) {
      String temp = Ec2Metadata.getInstanceId();
      // Unlike ec2nodeid, this value is returned unchanged and may be null or empty.
      return (temp);
    }

    // Null marks a name this set does not know.
    return null;
  }

  /**
   * returns the list of variable names
   *
   * @param name                unused
   * @param exclude             unused
   * @return vector
   */
  @Override
  public Vector getNames(String name, boolean exclude)
  {
    if (name == null)
      name = "*";
    // The same shared list is returned whatever name is asked for.
    return names;
  }

  /**
   * ignores the value; these variables are read-only
   *
   * @param name                the unique path within the set of variables
   * @param value                     an optional value to be stored
   */
  @Override
  public void setValue(String name, String value)
  {
  }

  /**
   * returns a new set of server information
   * @param name a name for the set to create
   * @param copy unused
   * @return the new set
   */
  @Override
  public VariableSet newInstance(String name, boolean copy) {
    // The copy shares the builder, so it reads the same settings.
    ServerInfoVariables instance = new ServerInfoVariables(builder);
    instance.name = name;
    return instance;
  }
}
