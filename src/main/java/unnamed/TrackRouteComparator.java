/*
 * Compares a planned route with a saved route and returns -1 when they do not fit, 0 for a match,
 * or a positive code. compare dispatches the work. A missing or hop-less saved route gives the
 * classify code, 1 or 2. A multi-hop plan goes to compareMultiple, and any other plan goes to
 * compareSingle.
 */
package unnamed;

public class TrackRouteComparator implements SortComparator {
	
	public TrackRouteComparator() {
		
	}
	
	@Override
	public int compare( Route planneRoute, Route savedRoute  ) {
		ArgChecks.notNull( planneRoute, "Planned route" );
		if ( savedRoute == null || savedRoute.getHopCount() < 1 ) {
			return classify(planneRoute);
		}
		if ( planneRoute.getHopCount() > 1 ) {
			return compareMultiple(planneRoute,savedRoute);
		} else {
			return compareSingle(planneRoute,savedRoute);
		}
	}
	public int compareSingle( Route planned, Route saved ) {
		// A single-hop plan never matches a multi-hop saved route.
		if ( saved.getHopCount() > 1 ) return -1;
		if ( !planned.getTargetHost().equals(saved.getTargetHost())) return -1;
		if ( planned.isSecure()!=saved.isSecure() ) return -1;
		// A null local address on the plan accepts any saved address.
		if ( planned.getLocalAddress()!=null && !planned.getLocalAddress().equals(saved.getLocalAddress()) ) {
			return -1;
		}
		return 0;
	}
	
	public int compareMultiple(Route planned, Route saved) {
        if (saved.getHopCount() <= 1) {
            return -1;
        }
        if (!planned.getTargetHost().equals(saved.getTargetHost())) {
            return -1;
        }
        int nSegP = planned.getHopCount();
        int nSegS = saved.getHopCount();
        // The saved route must be no longer than the plan and must match it hop for hop, except
        // the last.
        if (nSegP < nSegS) {
            return -1;
        }
        // For example, with a planned route of 3 hops and a saved route of 2, only hop 0 is
        // compared, and the result is 4.
        for (int i = 0; i < nSegS - 1; i++) {
            if (!planned.getHopTarget(i).equals(saved.getHopTarget(i))) {
                return -1;
            }
        }
        if (nSegP > nSegS) {
            return 4;
        }
        // Tunnelling or layering on the saved route must also be present on the plan. A plan that
        // adds tunnelling gives 3, and one that adds only layering gives 5.
        if ((!saved.isTunnelled() || planned.isTunnelled()) && (!saved.isLayered() || planned.isLayered())) {
            if (planned.isTunnelled() && !saved.isTunnelled()) {
                return 3;
            }
            if (planned.isLayered() && !saved.isLayered()) {
                return 5;
            }
            if (planned.isSecure() != saved.isSecure()) {
                return -1;
            }
            return 0;
        }
        return -1;
    }
	
	public int classify(Route planneRoute) {
		if ( planneRoute.getHopCount()>1 ) return 2;
		else return 1;
	}
}
