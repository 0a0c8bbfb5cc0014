/*
 * Static helpers report a view's edges, adding its translation offsets to the layout positions
 * when MenuDrawer.USE_TRANSLATIONS is set, so callers get where a translated view is actually
 * drawn rather than where layout placed it.
 */
package com.bh.deal.drawer;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * View兼容性静态方法
 */
final class ViewHelper {

    /**
     * Private constructor keeps the class static-only.
     */
    private ViewHelper() {
    }

    @SuppressLint("NewApi")
    public static int getLeft(View v) {
        // The float sum is truncated toward zero by the int cast, e.g. left 10 with translation
        // -3.7 gives 6.
        return MenuDrawer.USE_TRANSLATIONS ? (int) (v.getLeft() + v.getTranslationX()) : v.getLeft();
    }

    @SuppressLint("NewApi")
    public static int getTop(View v) {
        return MenuDrawer.USE_TRANSLATIONS ? (int) (v.getTop() + v.getTranslationY()) : v.getTop();
    }

    @SuppressLint("NewApi")
    public static int getRight(View v) {
        return MenuDrawer.USE_TRANSLATIONS ? (int) (v.getRight() + v.getTranslationX()) : v.getRight();
    }

    @SuppressLint("NewApi")
    public static int getBottom(View v) {
        return MenuDrawer.USE_TRANSLATIONS ? (int) (v.getBottom() + v.getTranslationY()) : v.getBottom();
    }

    /**
     * Ignores the view and always reports left-to-right.
     */
    public static int getLayoutDirection(View view) {
        return View.LAYOUT_DIRECTION_LTR;
    }
}
