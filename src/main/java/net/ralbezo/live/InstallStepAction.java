/*
 * Runnable that stands in for each of the install activity's posted steps; kind chooses which
 * static method of CompanionInstallActivity48 runs with the owner. Kinds 0 to 5 map to confirm
 * timeout, install check, status update, start, retry and close, and any other value runs cleanup.
 * A new step needs its own case ahead of default, or it will fall through to cleanup.
 */
package net.ralbezo.live;

// Runs one of the install activity's posted steps, selected by kind.
public final class InstallStepAction implements Runnable {

	public final int kind;
	public final CompanionInstallActivity48 owner;

	public InstallStepAction(CompanionInstallActivity48 owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				CompanionInstallActivity48.onConfirmTimeout(owner);
				return;
			case 1:
				CompanionInstallActivity48.checkInstalled(owner);
				return;
			case 2:
				CompanionInstallActivity48.updateStatus(owner);
				return;
			case 3:
				CompanionInstallActivity48.startInstall(owner);
				return;
			case 4:
				CompanionInstallActivity48.retryInstall(owner);
				return;
			case 5:
				CompanionInstallActivity48.closeScreen(owner);
				return;
			default:
				CompanionInstallActivity48.cleanup(owner);
				return;
		}
	}
}
