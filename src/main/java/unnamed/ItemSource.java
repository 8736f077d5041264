package unnamed;

public abstract interface ItemSource {

  /**
   * Lookup by position. Database failures reach the caller as DatabaseException.
   */
  public abstract TreeNode3 getItem(int position) throws DatabaseException;

}
