package com.ixvovio.ui;

import android.graphics.Canvas;

/**
 * Positions are long in the setters and getters, while isCollision takes the float coordinates
 * that touch events supply.
 */
public interface Marker {
    void setX (long x);    // x - координата курсора
    long getX ();    // x - координата курсора
    void setY (long y);   // y - координата курсора
    long getY ();   // y - координата курсора
    boolean isCollision(float x, float y); //поподание курсора в палку маркера
    long getNbMs();  //номер сэмпла в массиве сэмплов
    boolean isVisible ();
    void setVisible (boolean value);
    void setDelta(long value);
    void setX(long value, long max);

    void	setFocused(boolean value);  // устанавливает/ отключает продсветку маркера
    boolean getFocused(); // если маркер находится под "курсором" то его подсвечиваем с помощью focused

    int getWidth();
    int getHeight();
    void draw (Canvas c);
}
