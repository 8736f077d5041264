package unnamed;

public abstract interface ItemSource {

  /**
   * Lookup by position. Database failures reach the caller as CoordinateException.
   */
  public abstract TreeNode3 getItem(int position) throws CoordinateException;

}
