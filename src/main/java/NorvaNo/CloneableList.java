package NorvaNo;

/**
 * ArrayList whose clone() also clones each DeepCloneable element.
 */
public class CloneableList<T> extends java.util.ArrayList<T> implements DeepCloneable {

  public CloneableList() {
    super();
  }

  public CloneableList(int size) {
    super(size);
  }

  @Override
  public Object clone() {
    // Elements that are not DeepCloneable, including nulls, are added to the copy by reference.
    CloneableList<T> cloneList = new CloneableList<T>(this.size());

    for (T v : this) {
      T cloneVal = v;

      if (cloneVal instanceof DeepCloneable) {
        cloneList.add((T )(((DeepCloneable )cloneVal).clone()));
      } else {
        cloneList.add(v);
      }
    }

    return cloneList;
  }

  //in place of remove
  public void removeAt(int index) {
    remove(index);
  }
}
