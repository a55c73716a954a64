// Stand-in for the host form platform: a distributed lock, here an in-process lock held by name.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public final class DLock {

	private static final Map<String, DLock> HELD = new HashMap<>();

	static {
		host.Store.onReset(HELD::clear);
	}

	private final String name;
	private Thread owner;

	private DLock(String name) {
		this.name = name;
	}

	public static DLock create(String name, String description) {
		return new DLock(name);
	}

	/**
	 * Takes the lock, waiting up to timeoutMillis while another thread holds it. A lock held by
	 * another DLock of the same thread can never be freed by waiting, so that is refused at once.
	 */
	public boolean tryLock(long timeoutMillis) {
		synchronized (HELD) {
			long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
			while (true) {
				DLock holder = HELD.get(name);
				if (holder == null || holder == this) {
					HELD.put(name, this);
					owner = Thread.currentThread();
					return true;
				}
				long left = deadline - System.currentTimeMillis();
				if (holder.owner == Thread.currentThread() || left <= 0) {
					return false;
				}
				try {
					HELD.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	/** Frees the lock if this DLock holds it. */
	public void unlock() {
		synchronized (HELD) {
			if (HELD.get(name) == this) {
				HELD.remove(name);
				owner = null;
				HELD.notifyAll();
			}
		}
	}
}
