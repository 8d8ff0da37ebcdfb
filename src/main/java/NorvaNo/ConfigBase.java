package NorvaNo;

/**
 * Base of configuration objects told apart by a numeric type code.
 */
class ConfigBase
{
  int typeCode;

  protected void setTypeCode(int typeCode) {
    this.typeCode = typeCode;
  }
}
