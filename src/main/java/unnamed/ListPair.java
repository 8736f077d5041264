package unnamed;

import java.util.List;

/**
 * Holder that keeps a list of route keys and a list of route segments exactly as given, without
 * copying them.
 */
public class ListPair {
    public final List<RouteKey> firstList;
    public final List<RouteSegment> secondList;

    public ListPair(List<RouteKey> firstList, List<RouteSegment> secondList) {
        this.firstList = firstList;
        this.secondList = secondList;
    }
}
