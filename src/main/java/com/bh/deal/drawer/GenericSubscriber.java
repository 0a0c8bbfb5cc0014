/*
 * Callback contract through which a caller is told of a failure as an Exception.
 */
package com.bh.deal.drawer;

public interface GenericSubscriber {
    public void onError(Exception message);
}
