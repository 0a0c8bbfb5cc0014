/*
 * Narrows GenericSubscriber for recent-product callers, redeclaring onError unchanged.
 */
package com.bh.deal.drawer;

public interface RecentProductSubscriber extends GenericSubscriber{

    @Override
    public void onError(Exception message);
}
