/*
 * ImageView that shows its paired label only while no bitmap is set.
 */
package net.ralbezo.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class LabeledImageView extends ImageView {
  public final TextView label;

  public LabeledImageView(final Context context, final TextView label) {
    super(context);
    this.label = label;
  }

  @Override
  public void setImageBitmap(final Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    // Only setImageBitmap toggles the label; other setImage methods leave it as it is.
    label.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
  }
}
