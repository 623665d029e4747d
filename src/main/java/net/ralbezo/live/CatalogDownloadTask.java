package net.ralbezo.live;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Downloads one library's catalog into filesDir/catalog-<library>.json, the file CatalogRefreshTask
 * also writes. Any failure is thrown, so Future.get turns it into a failed content reload.
 */
public final class CatalogDownloadTask implements Callable<Boolean> {
    public final MainActivity.CinavoBridge bridge;
    public final String base;
    public final String library;
    public final String token;

    public CatalogDownloadTask(MainActivity.CinavoBridge bridge, String base, String library, String token) {
        this.bridge = bridge;
        this.base = base;
        this.library = library;
        this.token = token;
    }

    /** Returns false when the server answered 304 and the stored catalog was kept. */
    @Override
    public Boolean call() throws Exception {
        File out = new File(bridge.appContext.getFilesDir(), "catalog-" + library + ".json");
        return ConnectionConfigurator.downloadSynchronized(base + "/catalog?library=" + library, token, out);
    }
}
