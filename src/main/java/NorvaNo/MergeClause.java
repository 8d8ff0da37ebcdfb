package NorvaNo;

/**
 * A WHEN clause of a MERGE statement; {@link #getOwner()} tells which change it makes.
 */
public abstract class MergeClause extends OwnedComponent implements DeepCloneable, Cloneable {
    /** The owner is the change the clause makes: update, insert or delete. */
    protected MergeClause(MergeMode owner) {
        super(owner);
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy: a subclass's fields are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
