/*
 * Stores candidate sets on directed edges between GridInfo nodes in maps keyed by source and then
 * by target, and keeps a separate set of registered nodes. addEdge creates the inner map and the
 * set when they are missing. getEdges returns the stored set itself, or a fresh empty set for an
 * absent edge, so adding to that fresh set changes nothing. Only register and isRegistered are
 * synchronized.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PairIndex {

	/** Scheme: <Source, <Target, Candidates>> */
	public Map<GridInfo, Map<GridInfo, Set<Candidate>>> graph;
	public Set<GridInfo> registered;

	public PairIndex() {
		this.graph = new HashMap<>();
		this.registered = new HashSet<>();
	}

	public void addEdge(GridInfo source, GridInfo target, Candidate candidate) {
		if (!graph.containsKey(source)) {
			graph.put(source, new HashMap<>());
		}
		if (!graph.get(source).containsKey(target)) {
			graph.get(source).put(target, new HashSet<>());
		}
		graph.get(source).get(target).add(candidate);
	}

	public synchronized void register(GridInfo bi) {
		registered.add(bi);
	}

	public Set<Candidate> getEdges(GridInfo source, GridInfo target) {
		if (graph.containsKey(source) && graph.get(source).containsKey(target)) {
			return graph.get(source).get(target);
		} else {
			return new HashSet<>(0);
		}
	}

	public synchronized boolean isRegistered(GridInfo bi) {
		return registered.contains(bi);
	}

	/**
	 * The source's inner map stays in place even when it becomes empty.
	 */
	public void removeEdge(GridInfo sourceBi, GridInfo destinationBi) {
		if (graph.containsKey(sourceBi)) {
			graph.get(sourceBi).remove(destinationBi);
		}
	}

	/**
	 * Only the node's outgoing edges are dropped; edges from other sources into it remain.
	 */
	public void removeNode(GridInfo del) {
		graph.remove(del);
	}
}
