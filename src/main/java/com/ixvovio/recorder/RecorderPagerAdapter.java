package com.ixvovio.recorder;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * Класс адаптер для работы с ViewPager.
 * Задает фрагменты, которые находятся в ViewPager.
 */

public class RecorderPagerAdapter extends FragmentStatePagerAdapter {

    public RecorderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must equal the number of cases in getItem. A larger count would make getItem return null for
     * the extra pages.
     */
    static final int ITEMS = 2; // общее количество страниц.

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            /*
             *При выборе первого окна ViewPager.
             * Отображается главный(первый) фрагмент.
             */
            case 0:
                // The position is passed on as is, so the main fragment receives 0 and the analyse
                // fragment receives 1.
                return RecorderMainFrag.newInstance(position);
            /*
             *При выборе второго окна ViewPager.
             * Отображается фрагмент 'RecorderAnalyseFrag'.
             */
            case 1:
                return RecorderAnalyseFrag.newInstance(position);

            default:
                // Not reached while getCount() returns ITEMS.
                return null;
        }
    }

    public int getCount() {
        return ITEMS;
    }

    /**
     * Фрагменты не уничтожаются при уходе со страницы
     *  */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

}
