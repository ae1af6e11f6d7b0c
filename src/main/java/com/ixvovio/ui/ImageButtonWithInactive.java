package com.ixvovio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Класс кнопки, активное состояние которой совпадает с иконкой на кнопке,
 * а неактивное состояние совпадает с активным, но в полупрозрачном виде 
 * 
 */
public class ImageButtonWithInactive extends ImageButton {
	private boolean mStateActive = false;
	
	public ImageButtonWithInactive(Context context) {
		super(context);
	}

	public ImageButtonWithInactive(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonWithInactive(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Возвращает текущее состояние кнопки
	 * @return правда, если кнопка активна
	 */
	public boolean isStateActive() {
		
		return mStateActive;
	}
	
	/**
	 * Any newly assigned image counts as active, whatever state the button had before.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mStateActive = true;
	}
	
	/**
	 * Установка активного состояния кнопки
	 * @param isActive
	 */
	public void setStateActive(boolean isActive) {
		// The alpha follows the outgoing state: leaving the active state dims the drawable to 100,
		// and leaving the inactive state restores 255. A drawable must already be set when the
		// state changes.
		if (mStateActive != isActive) {
			getDrawable().setAlpha(mStateActive ? 100 : 255);
			invalidate();
		}
		mStateActive = isActive;
	}
}
