package com.bh.deal.drawer;

/**
 * Side of the screen the menu lies on.
 */
public enum Position {
    /** The menu lies on the left; the content slides right to show it. */
    LEFT
}
