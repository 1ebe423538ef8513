/*
 * Records abnormal follow orders and drives their close through a message queue and a manager
 * callback. Adding a record turns a view into a table row with a generated serial, saves it in
 * processing status and publishes a close request. The scheduled job re-sends rows whose status is
 * the apply constant. The callback methods find the row by serial, set its close price and status,
 * and pass any outcome other than completed to the error component. The serial is what ties a
 * queued request to its callback.
 */
package com.crm.followorder.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.followorder.configuration.MangerErrorSendEmailComponent;
import com.crm.followorder.constant.FollowOrderConstant;
import com.crm.followorder.dao.mapper.FollowOrderAbnormalRecordMapper;
import com.crm.followorder.dao.mapper.FollowOrderRecordMapper;
import com.crm.followorder.dao.mapper.MTMapper;
import com.crm.followorder.dao.repository.FollowOrderAbnormalRecordRepository;
import com.crm.followorder.service.FollowOrderAbnormalRecordService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.TradeCloseToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCloseCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FollowOrderAbnormalRecordTable;
import com.crm.rely.backend.core.pojo.view.FollowOrderAbnormalRecordView;
import com.crm.rely.backend.core.pojo.view.TradeHistoryView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FollowOrderAbnormalRecordServiceImpl implements FollowOrderAbnormalRecordService {

    private final static Logger log = Logger.getLogger(FollowOrderAbnormalRecordServiceImpl.class);

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private FollowOrderAbnormalRecordRepository repository;
    @Autowired
    private FollowOrderAbnormalRecordMapper mapper;
    @Autowired
    private FollowOrderRecordMapper followOrderRecordMapper;
    @Autowired
    private MTMapper mtMapper;
    @Autowired
    private MqSendService mqSendService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(Long login) throws ServiceException {
        // Loads the abnormal views for the login and delegates each one to the view overload; an
        // exception from any view propagates out of this method.
        List<FollowOrderAbnormalRecordView> views = followOrderRecordMapper.getAbnormalRecordView(login);
        if (views == null || views.size() <= 0) {
            return;
        }
        for (FollowOrderAbnormalRecordView view : views) {
            add(view);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(FollowOrderAbnormalRecordView view) throws ServiceException {
        if (view == null) {
            return;
        }
        FollowOrderAbnormalRecordTable table = new FollowOrderAbnormalRecordTable();
        BeanUtils.copyProperties(view, table);

        // A missing or zero volume is sent as 1, e.g. null becomes 1.
        if (table.getFollowVolume() == null || table.getFollowVolume().equals(0)) {
            table.setFollowVolume(1);
        }

        // The serial is built before the row is saved and is sent in the message, so a later
        // callback can find this row by it.
        table.setSerial(getSerial(view.getFollowOrder()));
        // Audit fields are fixed values: the loopback address, user id 1 and the current time.
        table.setAddIp("127.0.0.1");
        table.setAddUser(1L);
        table.setAddTime(new Date());
        // The close price starts as the open price; a callback with a positive close price
        // replaces it.
        table.setFollowClosePrice(view.getFollowOpenPrice());
        table.setComment(view.getComment());
        // The row is saved in processing status before the message is published.
        table.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
        repository.save(table);
        sendMq(table);
    }

    @Override
    public void scheduleTradeClose() throws ServiceException {
        // Rows in apply status are re-sent one by one; an exception for a row is logged and
        // printed, and the loop moves on to the next row.
        List<FollowOrderAbnormalRecordTable> tables = repository.getAllByCloseStatus(Constants.APPLY_REAL_STATUS);
        if (tables == null || tables.size() <= 0) {
            return;
        }
        for (FollowOrderAbnormalRecordTable table : tables) {
            try {
                closeRecord(table);
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void closeRecord(FollowOrderAbnormalRecordTable table) throws ServiceException {
        // The status is set and saved before sending, so the row carries processing status when
        // the manager answers.
        table.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
        repository.save(table);
        sendMq(table);
    }

    /**
     * A callback with code 200 and data marks the close completed. Any other callback with data
     * marks it pending; one without data names no record and is only printed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeClose(TradeCloseCallbackEntity callbackEntity) throws ServiceException {

        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("manager异常,callback data:" + callbackEntity);
            return;
        } else if (callbackEntity.getCode() != 200) {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackTradeClose(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * An unknown serial does nothing, and a row already completed is left untouched, so repeated
     * callbacks cannot overwrite a finished close.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackTradeClose(Integer code, TradeCloseToManagerEntity entity) throws ServiceException {

        FollowOrderAbnormalRecordTable table = repository.findFirstBySerial(entity.getSerial());
        if (table != null) {
            if (table.getCloseStatus() != null && Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseStatus())) {
                return;
            }
            // Only a positive price replaces the stored close price; a null or zero price keeps
            // it.
            if (entity.getClosePrice() != null && entity.getClosePrice().compareTo(BigDecimal.ZERO) > 0) {
                table.setFollowClosePrice(entity.getClosePrice());
            }
            // For a non-200 code the platform trade history is checked. If it shows the order
            // closed, the row is completed with the history close price, overriding the callback's
            // price. For example, code 500 with a history close of 1.2345 completes the row at
            // 1.2345 and reports no error. A null or 200 code takes the status from the callback
            // data.
            if (code != null && code.compareTo(200) != 0) {
                TradeHistoryView tradeHistoryView = mtMapper.getOrderClose(table.getFollowPlatform(), table.getFollowOrder(), table.getFollowLogin());
                if (tradeHistoryView != null) {
                    table.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
                    table.setFollowClosePrice(BigDecimal.valueOf(tradeHistoryView.getClosePrice()));
                } else {
                    table.setCloseStatus(entity.getStatus());
                }
            } else {
                table.setCloseStatus(entity.getStatus());
            }
            // Every outcome other than completed is passed to the error component with the code, a
            // route label, the platform, the serial and the callback data.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getCloseStatus())) {
                toManagerErrorService.addErrorInfo(code, "TRANS_INFO_CLOSE", table.getFollowPlatform(), entity.getSerial(), entity);
            }
            table.setModifyTime(new Date());
            repository.save(table);
        }
    }

    /**
     * Close time is the send time. A platform other than MT4 or MT5, or a null one, leaves the
     * queue name null, so nothing is published while the saved row stays as it is.
     */
    private void sendMq(FollowOrderAbnormalRecordTable table) {
        TradeCloseToManagerEntity managerEntity = new TradeCloseToManagerEntity();
        managerEntity.setSerial(table.getSerial());
        managerEntity.setOrder(table.getFollowOrder());
        managerEntity.setCloseTime(new Date());
        managerEntity.setClosePrice(table.getFollowClosePrice());
        managerEntity.setVolume(table.getFollowVolume());
        managerEntity.setSymbol(table.getFollowSymbol());
        managerEntity.setLogin(table.getFollowLogin());
        managerEntity.setCmd(table.getFollowCmd());
        String queueName = null;
        if ("MT4".equals(table.getFollowPlatform())) {
            queueName = "MT4_TRANS_INFO_CLOSE";
        } else if ("MT5".equals(table.getFollowPlatform())) {
            queueName = "MT5_TRANS_INFO_CLOSE";
        }
        managerEntity.setRouteType("TRANS_INFO_ABNORMAL_CLOSE");
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }

    /**
     * The serial is an order number built with the abnormal-order head, an underscore, then the
     * follow order id. A null follow order throws here, before anything is saved.
     */
    private String getSerial(Long followOrder) {
        return String.format("%s_%s", GetRandom.getOrderNo(FollowOrderConstant.FOLLOW_ABNORMAL_ORDER_HEAD), followOrder.toString());
    }
}
