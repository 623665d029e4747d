/*
 * Mutable holder for the fields of one advertised release; verifyApk requires the APK's version to
 * equal versionCode, and launchInstaller puts versionCode into the content URI.
 */
package net.ralbezo.live;

public final class UpdateInfo {
	public int versionCode;
	public String versionName;
	public String apkUrl;
	public long size;
	public String sha256;
	public String notes;
}
