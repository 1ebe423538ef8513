/*
 * Declares the scheduled operation that disconnects follow subscriptions, reporting failure
 * through ServiceException.
 */
package com.crm.followorder.service;

import com.crm.rely.backend.exception.ServiceException;

public interface FollowDealSubscribeService {

    /**
     * 断开跟单
     * @throws ServiceException
     */
    public void scheduleSubscribe() throws ServiceException;

}
