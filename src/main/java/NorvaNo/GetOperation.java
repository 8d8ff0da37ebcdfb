package NorvaNo;

import java.util.ArrayList;

/**
 * What a paged JSON read keeps in the state store ("getop") besides its iterator: the operation
 * that reads the pages and the URIs it reads, so a later page request can go on with them.
 */
public class GetOperation {
    public final RestCallOperation operation;
    public ArrayList<String> uris;

    public GetOperation(RestCallOperation operation) {
        this.operation = operation;
        // The URIs are copied into a list of this object's own, and a null list stays null.
        this.uris = operation.uris == null ? null : new ArrayList<String>(operation.uris);
    }
}
