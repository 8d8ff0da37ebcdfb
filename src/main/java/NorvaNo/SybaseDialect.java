/*
 * Dialect reporting the product name Sybase, recognising Sybase connection strings and marking
 * some integer types as unsigned.
 */
package NorvaNo;

/**
 * Sybase style.
 */
public class SybaseDialect extends DialectBase {
	
	public SybaseDialect(ConnectionBase connection) {
        super(connection);
    }

    @Override
    public String getProductName() {
        return "Sybase";
    }

    /**
     * Only a whole-string match, ignoring case, against the word sybase or the driver class name
     * counts; null or empty input gives false.
     */
    public static boolean isSybaseUrl(String pUrl) {
       return (
            !StringUtil.isNullOrEmpty(pUrl)
            && 
            (                                    
                  StringUtil.equalsIgnoreCase(pUrl, "sybase") 
                  ||
                    StringUtil.equalsIgnoreCase(pUrl, "cdata.jdbc.sybase.SybaseDriver")

            )
       );

    }
    
	@Override
  protected boolean isUnsigned(String pDataType) {
    // UNSIGNED BIGINT, UNSIGNED INT, UNSIGNED INTEGER and TINYINT, as judged by matchesType, count
    // as unsigned; every other type gives false.
    if (StringUtil.matchesType(pDataType, "UNSIGNED BIGINT"))
      return true;
    else if (
          StringUtil.matchesType(pDataType, "UNSIGNED INT")
          ||
          StringUtil.matchesType(pDataType, "UNSIGNED INTEGER")
    )
      return true;
    else if (
          StringUtil.matchesType(pDataType, "TINYINT")
    )
      return true;
    else
      return false;
   }
}
