/*
 * Runs one of two callbacks with an int argument: kind 0 updates download progress on a
 * CompanionInstallActivity48, any other kind sets the audio delay through a CinavoBridge, so
 * target must match the kind or the cast throws.
 */
package net.ralbezo.live;

public final class BridgeTaskRunnable implements Runnable {
    public final Object target;
    public final int arg, kind;
    public BridgeTaskRunnable(Object target, int arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                CompanionInstallActivity48.updateDownloadProgress((CompanionInstallActivity48) target, arg);
                break;
            default:
                ((MainActivity.CinavoBridge) target).activity.setAudioDelay(arg);
                break;
        }
    }
}
