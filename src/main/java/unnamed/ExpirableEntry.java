/*
 * Extends a keyed entry with a label, an id array and a permanent flag. When the flag is set,
 * isExpired reports true whatever the base class's expiry test says.
 */
package unnamed;

import java.util.Date;

public class ExpirableEntry extends BaseEntry implements Expirable {

	/** When true, the entry always counts as expired */
	public boolean permanent;
	public String label;
	public int[] ids;
	
	public ExpirableEntry(String key, String defaultValue) {
		super(key, defaultValue);
	}

	/**
	 * @see BaseEntry#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ExpirableEntry cache = (ExpirableEntry) super.clone();
		// The id array is copied so the clone does not share it with the original; the label
		// string stays shared.
		if(null!= ids) cache.ids = ids.clone();
		return cache;
	}

	/**
	 * @see Expirable#setPermanent(boolean)
	 */
	@Override
	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	/**
	 * @see Expirable#getIds()
	 */
	@Override
	public int[] getIds() {
		return ids;
	}

	/**
	 * @see Expirable#setIds(int[])
	 */
	@Override
	public void setIds(int[] id) {
		// Stores the caller's array itself, not a copy.
		this.ids = id;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}
	@Override
	public boolean isExpired(Date now) {
		// Because of short-circuit evaluation, the base expiry check is skipped when permanent is
		// set.
		return
			permanent
			|| super.isExpired(now);
	}

}
