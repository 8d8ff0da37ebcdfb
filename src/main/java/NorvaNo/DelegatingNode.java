/*
 * A query node that hands constancy, type name, writing, encryption, decryption and flags to the
 * one child set through setChild. Subclasses wrap the encrypted or decrypted result of that child.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

public abstract class DelegatingNode extends QueryNodeBase {
  private QueryNode delegate;
  private List<QueryNode> delegateList;

  protected DelegatingNode(String tagname, QueryOptions fieldAlias) {
    super(tagname, fieldAlias);
  }

  protected QueryNode getDelegate() {
    return this.delegate;
  }

  @Override
  public void setChild(QueryNode p, QueryNode c) throws Exception {
    // Replaces the delegate and drops the cached child list so getChildren rebuilds it; the parent
    // argument is not used.
    this.delegate = c;
    this.delegateList = null;
  }

  @Override
  public List<QueryNode> getChildren() {
    // Returns null while no delegate is set, otherwise a one-element list that is cached until the
    // next setChild.
    if(this.delegateList != null) {
      return this.delegateList;
    } else {
      if(this.delegate != null) {
        this.delegateList = new ArrayList();
        this.delegateList.add(this.delegate);
      }

      return this.delegateList;
    }
  }

  @Override
  public boolean isConstant() {
    return this.delegate.isConstant();
  }

  @Override
  public String getTypeName() {
    return this.delegate.getTypeName();
  }

  @Override
  public void write(NodeWriter xmlWriter) throws Exception {
    this.delegate.write(xmlWriter);
  }

  @Override
  protected Expression doEncrypt(Value cd) throws Exception {
    return this.wrapEncrypted(this.delegate.encrypt(cd));
  }

  @Override
  public Expression decrypt(Value cd) throws Exception {
    return this.wrapDecrypted(this.delegate.decrypt(cd));
  }

  @Override
  protected FlagSet createFlags(int defaultFlags, int encryptionFlags) {
    // With no delegate, the flags come only from defaultFlags and the encryption flags are not
    // used.
    return this.delegate == null?this.createDefaultFlags(defaultFlags):this.delegate.getFlags(defaultFlags, encryptionFlags);
  }

  /**
   * Receives the delegate's encrypted expression so the subclass can wrap it.
   */
  protected abstract Expression wrapEncrypted(Expression expression);

  protected abstract Expression wrapDecrypted(Expression expression);
}
