package net.ralbezo.live;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Host support, not app code: Robolectric leaves libcore's native rename(2) empty, so Os.rename moved nothing; this performs it. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        if (!new File(oldPath).renameTo(new File(newPath))) throw new ErrnoException("rename", OsConstants.ENOENT);
    }
}
