/*
 * Request message base whose listener slot is written under a lock and left alone once disposed.
 * Cloning deep-copies headers and parameters and gives the copy a fresh lock, no listener and a
 * live state.
 */
package unnamed;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class LockedBase extends BaseMessage implements Disposable, Notifiable, Cloneable, RequestMessage {
	/**
	 * volatile so isDisposed and listener reads made without the lock see the latest write.
	 */
	public volatile RequestListener listener;
	public Lock lock = new ReentrantLock();
	public volatile boolean disposed;

	@Override
	public Object clone() throws CloneNotSupportedException {
		LockedBase r = (LockedBase) super.clone();
		r.headergroup = ObjectCloner.cloneObject(headergroup);
		r.params = ObjectCloner.cloneObject(params);
		// super.clone copies the lock reference, so without a new lock the clone and the original
		// would block each other.
		r.lock = new ReentrantLock();
		r.listener = null;
		r.disposed = false;
		return r;
	}

	@Override
	public void setListener(RequestListener listener) {
		if (disposed) {
			return;
		}
		lock.lock();
		try {
			this.listener = listener;
		} finally {
			lock.unlock();
		}

	}

	@Deprecated
	@Override
	public void setSilentListener(final EventHandler listener) {
		if (disposed) {
			return;
		}
		lock.lock();
		try {
			// The deprecated setters install an empty RequestListener; the handler or callback
			// passed in is not kept.
			this.listener = new RequestListener(){ // a este objeto pierde la referencia
				// de la subclase -> deprecated
			};
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Deprecated
	@Override
	public void setSilentCallback(final Callback3 callback) {
		if (disposed) {
			return;
		}
		lock.lock();
		try {
			this.listener = new RequestListener(){ // a este objeto pierde la referencia
				// de la subclase, metodo  deprecated
			};
		} finally {
			lock.unlock();
		}

	}

}
