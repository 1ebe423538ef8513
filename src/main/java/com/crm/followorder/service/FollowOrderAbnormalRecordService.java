package com.crm.followorder.service;

import com.crm.rely.backend.core.entity.manager.callback.TradeCloseCallbackEntity;
import com.crm.rely.backend.core.pojo.view.FollowOrderAbnormalRecordView;
import com.crm.rely.backend.exception.ServiceException;

/**
 * add is overloaded on Long and FollowOrderAbnormalRecordView. A bare add(null) is therefore
 * ambiguous and will not compile without a cast.
 */
public interface FollowOrderAbnormalRecordService {

    /**
     * 根据订单号新增
     * @param order
     * @throws ServiceException
     */
    public void add(Long order) throws ServiceException;

    /**
     * 插入异常单
     * @param abnormalRecordView
     * @throws ServiceException
     */
    public void add(FollowOrderAbnormalRecordView abnormalRecordView) throws ServiceException;

    /**
     * 处理异常定时任务
     * @throws ServiceException
     */
    public void scheduleTradeClose() throws ServiceException;

    /**
     * MT管理回调
     * @param entity
     * @throws ServiceException
     */
    public void callbackTradeClose(TradeCloseCallbackEntity entity) throws ServiceException;
}
