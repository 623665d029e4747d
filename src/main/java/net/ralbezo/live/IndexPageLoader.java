/*
 * Callable that opens the encrypted index.html asset through DisparoSecurity on whichever thread
 * runs it; any I/O or crypto exception reaches the caller unchanged.
 */
package net.ralbezo.live;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class IndexPageLoader implements Callable {
  public final MainActivity activity;

  public IndexPageLoader(final MainActivity value) { activity = value; }

  @Override
  public Object call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // Raw Callable, so callers receive a plain Object and must cast it themselves.
    return DisparoSecurity.openEncryptedAsset(activity, "index.html");
  }
}
