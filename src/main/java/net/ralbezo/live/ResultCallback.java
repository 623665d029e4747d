/*
 * Single-method listener that receives an update status as a JSON string, such as one with state,
 * version_code and version_name keys.
 */
package net.ralbezo.live;

public interface ResultCallback {
	void onResult(String jsonResult);
}
