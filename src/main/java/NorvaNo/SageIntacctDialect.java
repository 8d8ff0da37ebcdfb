/*
 * Dialect that reports its product name and marks its connection info as dialect-specific; a
 * static check recognises the catalog names it serves.
 */
package NorvaNo;

public class SageIntacctDialect extends DialectBase {
   public SageIntacctDialect(ConnectionBase conn) {
      super(conn);
   }

   /**
    * False for null or empty; otherwise either fixed name must match, ignoring case.
    */
   public static boolean isSageIntacct(String adoCatalog) {
      return !StringUtil.isNullOrEmpty(adoCatalog) && (StringUtil.matchesIgnoreCase(adoCatalog, "sageintacct") || StringUtil.matchesIgnoreCase(adoCatalog, "cdata.jdbc.sageintacct.SageIntacctDriver"));
   }

   @Override public String getProductName() {
      return "SageIntacct";
   }

   @Override public ConnectionInfo getConnectionInfo() {
      ConnectionInfo connInfo = super.getConnectionInfo();
      connInfo.dialectSpecific = true;
      return connInfo;
   }
}
