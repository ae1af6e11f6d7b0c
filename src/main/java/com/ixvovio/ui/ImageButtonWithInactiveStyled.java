package com.ixvovio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ixvovio.R;

/**
 * Класс расширяет стандартный класс ImageButton, добавляя описание 
 * для активной и неактивной иконок
 */
public class ImageButtonWithInactiveStyled extends ImageButton {
	
	private Drawable mActiveIcon;
	private Drawable mInactiveIcon;
	private boolean mStateInactive;
	
	public ImageButtonWithInactiveStyled(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonWithInactiveStyled);
		try {
			// The indices are positions in the ImageButtonWithInactiveStyled styleable: 0 is the
			// active icon, 1 the inactive icon, and 2 the initial inactive flag, which defaults to
			// false.
			mStateInactive = a.getBoolean(2, false);
			mActiveIcon = a.getDrawable(0);
			mInactiveIcon = a.getDrawable(1);
		}
		finally {
			// The typed array is recycled even if reading an attribute throws.
			a.recycle();
		}
		
		Drawable mainIcon = mStateInactive ? mInactiveIcon : mActiveIcon;
		setImageDrawable(mainIcon);
	}
	
	/**
	 * Задает неактивное состояние кнопки
	 * @param isInactive - правда, если кнопка должна стать неактивной
	 */
	public void setStateInactive(boolean isInactive) {
		// The icon is swapped only on a real state change. An icon missing from the layout
		// attributes leaves the button without an image.
		if (mStateInactive != isInactive) {
			setImageDrawable(isInactive ? mInactiveIcon : mActiveIcon);
		}
		mStateInactive = isInactive;
	}
}
