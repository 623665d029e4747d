/*
 * Holds one final reference to a MainActivity, fixed at construction.
 */
package net.ralbezo.live;

public final class ActivityHolder {
	public final MainActivity activity;

	public ActivityHolder(final MainActivity value) {
		activity = value;
	}
}
