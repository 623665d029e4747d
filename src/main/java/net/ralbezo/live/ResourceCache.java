/*
 * LruCache whose size accounting and removal hook depend on kind. Kind 0 stores logo byte arrays,
 * measures them by length and drops the matching MIME type from the activity's logoMimeTypes when
 * an entry goes. Other kinds store PayloadEntry values, measure them by byte count plus a fixed
 * 256, and keep the default removal behaviour.
 */
package net.ralbezo.live;

import android.util.LruCache;

// Size-bounded cache: kind 0 holds logo bytes, other kinds hold cached entries.
public final class ResourceCache extends LruCache {
	public final int kind;
	public final MainActivity activity;

	public ResourceCache(MainActivity activity, int maxSize, int kind) {
		super(maxSize);
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void entryRemoved(
		boolean evicted,
		Object key,
		Object oldValue,
		Object newValue
	) {
		switch (kind) {
			case 0: {
				String name = (String) key;
				// Forget the logo's MIME type once its bytes leave the cache.
				if (newValue == null && name != null) {
					activity.logoMimeTypes.remove(name);
				}
				return;
			}
			default:
				super.entryRemoved(evicted, key, oldValue, newValue);
				return;
		}
	}

	@Override
	public int sizeOf(Object key, Object value) {
		switch (kind) {
			case 0: {
				byte[] data = (byte[]) value;
				// Floored at 1 so null or empty entries still count toward the limit; a 0-byte
				// array counts as 1.
				return data == null ? 1 : Math.max(1, data.length);
			}
			default:
				// Example: an entry holding 1000 bytes counts as 1256.
				return ((PayloadEntry) value).data.length + 256;
		}
	}
}
