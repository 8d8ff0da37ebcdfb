package NorvaNo;

/**
 * Base for components that hold the merge action that owns them.
 */
public abstract class OwnedComponent {

  MergeMode owner;

  public OwnedComponent(MergeMode owner) {
    this.owner = owner;
  }

  public MergeMode getOwner() {
    return owner;
  }
}
