package unnamed;

public interface IndexedProvider {


    /**
     * Returns the item at the given index.
     *
     * @param index The desired index.
     * @return The item.
     */
    public InfoItem get(int index);

}
