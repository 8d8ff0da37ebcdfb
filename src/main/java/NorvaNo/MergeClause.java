package NorvaNo;

/**
 * A WHEN clause of a MERGE statement; {@link #getOwner()} tells which change it makes.
 */
public abstract class MergeClause implements DeepCloneable, Cloneable {
    private final MergeMode owner;

    protected MergeClause(MergeMode owner) {
        this.owner = owner;
    }

    /** The change the clause makes: update, insert or delete. */
    public MergeMode getOwner() {
        return owner;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
