/*
 * Runs a format-specific create-schema operation after initialize loads this.item, this.format and
 * this.context, choosing the operation name from format.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

public class CreateSchemaOperation2 extends RestOperationFactory implements RSBOperation {

  public CreateSchemaOperation2() {
  }

  public void exec(RSBContext rsbContext) throws RSBException {
    String operationName="";
    String xPath="";

    initialize(rsbContext);
    xPath= this.item.getAttr("xpath");

    String updatedPath="";

    // For JSON the xpath attribute is also copied to jsonpath; any format other than JSON or XML
    // falls through to the CSV operation.
    if(this.format.equals("JSON")){
      this.item.setAttr("jsonpath",xPath);
      operationName="jsonproviderCreateSchema";
    }
    else if(this.format.equals("XML")){
      operationName="xmlproviderCreateSchema";
    }
    else{
      operationName="csvproviderCreateSchema";
    }


    RSBOperation op= createOperation(operationName);
    this.context.call(op, this.item);
  }

  public String info() {
    return "";
  }
}
