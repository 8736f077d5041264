/*
 * Insertion-ordered set of map tasks; add, remove and contains synchronize on the instance, and
 * adding a duplicate has no effect.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TaskSet {
	public final Set<MapTask> tasks = new LinkedHashSet<>();

	public synchronized void remove(MapTask task) {
		tasks.remove(task);
	}

	public synchronized void add(MapTask task) {
		tasks.add(task);
	}

	public synchronized boolean contains(MapTask task) {
		return tasks.contains(task);
	}
}
