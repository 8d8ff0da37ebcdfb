package NorvaNo;

/**
 * Base for components that hold the merge action that owns them.
 */
public abstract class OwnedComponent {

  MergeActionType owner;

  public OwnedComponent(MergeActionType owner) {
    this.owner = owner;
  }

  public MergeActionType getOwner() {
    return owner;
  }
}
