/*
 * Builds a live-channel info overlay as a bottom-aligned vertical LinearLayout whose sizes scale
 * from a 1280x720 reference. The constructor stacks a top bar (optional logo, channel name,
 * category, quality badge, LIVE marker) and a program row with an optional up-next block. When the
 * time range has both ends, it also adds a progress bar and a times row. Every size goes through
 * dp and every label through createText.
 */
package net.ralbezo.live;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InfoOverlayLayout extends LinearLayout {
  public final float scale;

  public InfoOverlayLayout(final MainActivity activity, final int width, final int height, final String name, final String category, final String quality, final String logo, final String programTitle, final String timeRange, final String remaining, final int progressPercent, final String nextTitle, final String nextTime) {
    super(activity);
    setTag("disparo-live-info");
    // The smaller axis ratio wins so the layout fits both ways; e.g. 1920x1080 gives 1.5, while
    // 1920x720 gives min(1.5, 1.0) = 1.0.
    scale = Math.min(width / 1280.0f, height / 720.0f);
    Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.BOTTOM);
    setMinimumHeight(dp(225));
    setPadding(dp(56), dp(74), dp(56), dp(39));
    // The three colors share one RGB value and only their alpha rises, so the backdrop goes from
    // transparent at the top to nearly opaque at the bottom.
    setBackground(new GradientDrawable(
      GradientDrawable.Orientation.TOP_BOTTOM,
      new int[] { 0x00071116, 0x82071116, 0xEA071116 }
    ));

      LinearLayout topBar = new LinearLayout(getContext());
    topBar.setGravity(Gravity.CENTER_VERTICAL);
      TextView channel = createText(name, 24, 0xFFFCF8EF, medium);
      channel.setMaxWidth(dp(330));
      if (!TextUtils.isEmpty(logo)) {
        // The name label stays in the bar; LabeledImageView hides it once a logo bitmap arrives
        // and shows it while none is set.
        LabeledImageView logoView = new LabeledImageView(activity, channel);
        logoView.setContentDescription(name);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topBar.addView(logoView, dp(54), dp(32));
        activity.loadLogoInto(logo, "", logoView, logoView, 54, 32, 0, 0, true);
      }
  topBar.addView(channel);
    // Skipped when empty or equal to "LIVE" in any case, because a LIVE marker is always added
    // below.
    if (!TextUtils.isEmpty(category) && !category.equalsIgnoreCase("LIVE")) addWithMargin(topBar, createText(category, 15, 0xFFDCE3E3, regular), 10);
    if (!TextUtils.isEmpty(quality)) {
    TextView badge = createText(quality, 12, 0xFFF1D397, medium);
    GradientDrawable badgeBackground = new GradientDrawable();
      badgeBackground.setColor(0x35071116);
      // Math.max keeps the stroke visible; at scale 0.4, dp(1) would round to 0.
      badgeBackground.setStroke(Math.max(1, dp(1)), 0x99F1D397);
    badgeBackground.setCornerRadius(dp(4));
    badge.setBackground(badgeBackground);
    badge.setPadding(dp(5), dp(1), dp(5), dp(1));
    addWithMargin(topBar, badge, 12);
    }
    addWithMargin(topBar, createText("●", 11, 0xFFFA7766, regular), 13);
    addWithMargin(topBar, createText("LIVE", 13, 0xFFF1D397, medium), 6);
    addView(topBar);

    LinearLayout programs = new LinearLayout(getContext());
    programs.setGravity(Gravity.CENTER_VERTICAL);
    // Falls back to the channel name when there is no program title; zero width with weight 1 lets
    // it take the space left by the up-next block.
    programs.addView(createText(TextUtils.isEmpty(programTitle) ? name : programTitle, 46, 0xFFFCF8EF, Typeface.create("serif", Typeface.NORMAL)),
      new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    if (!TextUtils.isEmpty(nextTitle)) {
      View divider = new View(activity);
      divider.setBackgroundColor(0xCCF1D397);
      programs.addView(divider, Math.max(1, dp(1)), dp(44));
      LinearLayout next = new LinearLayout(activity);
      next.setOrientation(LinearLayout.VERTICAL);
      String[] nextParts = splitPair(nextTime);
      // Only the start of nextTime is shown, e.g. "21:00 - 22:30" gives "UP NEXT  ·  21:00"; an
      // empty start leaves just "UP NEXT".
      next.addView(createText(nextParts[0].isEmpty() ? "UP NEXT" : "UP NEXT  ·  " + nextParts[0], 13, 0xFFF1D397, medium));
      next.addView(createText(nextTitle, 20, 0xFFFCF8EF, regular));
      LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dp(230), LayoutParams.WRAP_CONTENT);
      nextParams.leftMargin = dp(14);
      programs.addView(next, nextParams);
    }
    LinearLayout.LayoutParams programParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    programParams.topMargin = dp(5);
    addView(programs, programParams);

    String[] times = splitPair(timeRange);
    // e.g. "20:00" alone has no second part, so neither the progress bar nor the times row is
    // added.
    if (!times[0].isEmpty() && !times[1].isEmpty()) {
      LinearLayout progressTrack = new LinearLayout(getContext());
      progressTrack.setGravity(Gravity.CENTER_VERTICAL);
      progressTrack.setBackgroundColor(0x52E5E9E8);
      progressTrack.setWeightSum(100f);
      View progressFill = new View(activity);
      progressFill.setBackgroundColor(0xFFF1D397);
  // With weightSum 100 the fill's weight is its percent of the track; the clamp shows 150 as full
  // and -5 as empty.
  progressTrack.addView(progressFill, new LayoutParams(0, LayoutParams.MATCH_PARENT,
        Math.max(0, Math.min(100, progressPercent))));
      LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(2.5f)));
      progressParams.topMargin = dp(10);
      addView(progressTrack, progressParams);

      FrameLayout timesRow = new FrameLayout(activity);
      timesRow.addView(createText(times[0], 14, 0xFFDCE3E3, regular), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));
      if (!TextUtils.isEmpty(remaining)) {
        // Only a trailing " min restante" or " min restantes", in any case, becomes " min left";
        // e.g. "12 min restantes" shows "12 min left".
        timesRow.addView(createText(remaining.replaceFirst("(?i) min restantes?$", " min left"), 14, 0xFFDCE3E3, regular),
          new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
      }
      timesRow.addView(createText(times[1], 14, 0xFFDCE3E3, regular), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
      LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      timeParams.topMargin = dp(6);
      addView(timesRow, timeParams);
    }
  }

  public static String[] splitPair(final String value) {
    // Splits once on the first hyphen, en dash or em dash, trimming spaces around it; e.g. " 20:00
    // – 21:30 " gives {"20:00", "21:30"}, "a-b-c" gives {"a", "b-c"}, and null or "20:00" leave
    // the second part empty.
    String[] parts = value == null ? new String[0] : value.trim().split("\\s*[–—-]\\s*", 2);
    return new String[] { parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "" };
  }

  public TextView createText(final String value, final int size, final int color, final Typeface typeface) {
    TextView view = new TextView(getContext());
    view.setText(value);
    // The size is in raw pixels already scaled by dp, so system font scaling does not change it.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size));
    view.setTextColor(color);
    view.setTypeface(typeface);
    view.setIncludeFontPadding(false);
    view.setSingleLine();
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  /**
   * Multiplies by scale and rounds; e.g. at scale 1.5, 24 becomes 36.
   */
  public int dp(final float value) { return Math.round(value * scale); }

  public void addWithMargin(final LinearLayout parent, final TextView view, final int margin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.leftMargin = dp(margin);
    parent.addView(view, params);
  }
}
