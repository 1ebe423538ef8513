package com.crm.followorder.service;

import com.crm.rely.backend.core.entity.manager.TradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCloseCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.UpdateTradeOpenTimeCallbackEntity;
import com.crm.rely.backend.core.pojo.view.FollowDealSubscribeView;
import com.crm.rely.backend.exception.ServiceException;

/**
 * callbackTradeInsert has one-argument and two-argument overloads. Only the two-argument form
 * takes a closeRemark. Unlike the other schedule methods, scheduleTradeTimeCheck declares no
 * ServiceException. add returns an int from the implementation, while the other methods return
 * nothing and report failure only through ServiceException.
 */
public interface FollowOrderRecordService {

    /**
     * 新增
     * @param followDealSubscribeView
     * @return
     */
    public int add(FollowDealSubscribeView followDealSubscribeView) throws ServiceException;

    /**
     * 开仓任务处理
     * @throws ServiceException
     */
    public void scheduleTradeInsert() throws ServiceException;

    /**
     * 定时任务服务
     */
    public void scheduleTradeTimeCheck();

    /**
     * 自动化任务服务
     * @throws ServiceException
     */
    public void scheduleAutomatic() throws ServiceException;

    /**
     * 平仓任务处理
     * @throws ServiceException
     */
    public void scheduleTradeClose() throws ServiceException;

    /**
     * MT管理回调 用于补救掉单功能 增加平仓标记
     * @param entity
     * @throws ServiceException
     */
    public void callbackTradeInsert(TradeCallbackEntity entity) throws ServiceException;

    /**
     * MT管理回调 用于补救掉单功能 插入异常单
     * @param entity
     * @throws ServiceException
     */
    public void callbackTradeInsert(Integer closeRemark,TradeToManagerEntity entity) throws ServiceException;

    /**
     * MT管理回调
     * @param entity
     * @throws ServiceException
     */
    public void callbackTradeClose(TradeCloseCallbackEntity entity) throws ServiceException;

    /**
     * 修改开仓时间回调
     * @param entity
     * @throws ServiceException
     */
    public void callbackUpdateTradeOpenTime(UpdateTradeOpenTimeCallbackEntity entity) throws ServiceException;
}
