/*
 * Focus listener that redraws a shared GradientDrawable's stroke whenever its view gains or loses
 * focus. Kind 0 shows a 3 dp white stroke only while focused and a zero-width stroke otherwise.
 * Other kinds switch between a 2 dp warm highlight and a faint 1 dp outline. Widths go through the
 * owner's dpToPx so they scale with screen density.
 */
package net.ralbezo.live;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class FocusBorderListener implements View.OnFocusChangeListener {

	public final int kind;
	public final UpdateManager owner;
	public final GradientDrawable border;

	public FocusBorderListener(UpdateManager owner, GradientDrawable border, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.border = border;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (kind) {
			case 0:
				border.setStroke(owner.dpToPx(hasFocus ? 3 : 0), 0xFFFFFFFF);
				return;
			default:
				border.setStroke(owner.dpToPx(hasFocus ? 2 : 1), hasFocus ? 0xFFE8CF9A : 0x33FFFFFF);
				return;
		}
	}

}
