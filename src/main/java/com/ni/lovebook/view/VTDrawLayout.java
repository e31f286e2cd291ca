package com.ni.lovebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A drawer layout whose first child holds the main fragment; the other children are drawer pages.
 */
public class VTDrawLayout extends DrawerLayout {

    public VTDrawLayout(Context context) {
        super(context);
    }

    public VTDrawLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addMainFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        fragmentManager.beginTransaction().replace(getChildAt(0).getId(), fragment, tag).commit();
    }

    /**
     * Reports each opened or closed page by its view id, -1 (View.NO_ID) when it has none.
     */
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                listener.onPageOpened(drawerView.getId());
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                listener.onPageClosed(drawerView.getId());
            }
        });
    }

    public interface OnPageChangeListener {
        void onPageOpened(int viewId);

        void onPageClosed(int viewId);
    }
}
