/*
 * Consumes ActiveMQ callbacks about trade inserts, closes and open-time updates, parses each
 * message body as JSON, and routes it by routeType to FollowOrderRecordService or
 * FollowOrderAbnormalRecordService. A fourth listener drains the dead-letter queue. Depending on
 * the message shape, it either replays the message through the same service calls or sends it back
 * to a queue.
 */
package com.crm.followorder.controller.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.followorder.service.FollowOrderAbnormalRecordService;
import com.crm.followorder.service.FollowOrderRecordService;
import com.crm.rely.backend.core.entity.manager.TradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.TradeCloseCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.UpdateTradeOpenTimeCallbackEntity;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value="/callback/trade/trans")
public class CallbackTradeTransController {

    private static final Logger log = Logger.getLogger(CallbackTradeTransController.class);


    @Autowired
    private FollowOrderRecordService service;


    @Autowired
    private FollowOrderAbnormalRecordService followOrderAbnormalRecordService;

    @Autowired
    private MqSendService mqSendService;

    /**
     * trade insert callback
     * @param content
     */
    @JmsListener(destination = "TRANS_INFO_INSERT_CALLBACK")
    public void callbackCreateTradeTrans(String content) throws Exception {
        log.info("destination:TRANS_INFO_INSERT_CALLBACK,content:" + content);
        // A body that parses to null or has no data block is printed and dropped, and a routeType
        // other than the matched case falls into the empty default. The other two typed listeners
        // follow the same pattern.
        TradeCallbackEntity callbackEntity = JSON.parseObject(content, TradeCallbackEntity.class);
        if (null == callbackEntity || null == callbackEntity.getData()){
            System.out.println("回调数据异常:"+content);
            return;
        }
        // 校验api路由
        switch (callbackEntity.getData().getRouteType()){
            // 订单创建
            case "TRANS_INFO_INSERT":
                service.callbackTradeInsert(callbackEntity);
                break;

                // 非法参数
            default:
                break;

        }

    }

    /**
     * 交易平仓回调
     * @param content
     * @throws Exception
     */
    @JmsListener(destination = "TRANS_INFO_CLOSE_CALLBACK")
    public void callbackCloseTradeTrans(String content) throws Exception {
        log.info("destination:TRANS_INFO_CLOSE_CALLBACK,content:" + content);
        TradeCloseCallbackEntity callbackEntity = JSON.parseObject(content, TradeCloseCallbackEntity.class);
        if (null == callbackEntity || null == callbackEntity.getData()){
            System.out.println("回调数据异常:"+content);
            return;
        }
        // One destination carries both normal and abnormal closes; routeType decides which service
        // handles each message.
        switch (callbackEntity.getData().getRouteType()){
            // 订单平仓
            case "TRANS_INFO_CLOSE":
                service.callbackTradeClose(callbackEntity);
                break;
            case "TRANS_INFO_ABNORMAL_CLOSE":
                followOrderAbnormalRecordService.callbackTradeClose(callbackEntity);
                break;
            // 非法参数
            default:
                break;

        }

    }

    /**
     * 更新交易下单时间
     * @param content
     * @throws Exception
     */
    @JmsListener(destination = "TRANS_INFO_UPDATE_TIME_CALLBACK")
    public void callbackUpdateTradeOpenTime(String content) throws Exception {
        log.info("destination:TRANS_INFO_UPDATE_TIME_CALLBACK,content:" + content);
        UpdateTradeOpenTimeCallbackEntity callbackEntity = JSON.parseObject(content, UpdateTradeOpenTimeCallbackEntity.class);
        if (null == callbackEntity || null == callbackEntity.getData()){
            System.out.println("回调数据异常:"+content);
            return;
        }
        switch (callbackEntity.getData().getRouteType()){
            // 更新交易下单时间
            case "TRANS_INFO_UPDATE_TIME":
                // Only TRANS_INFO_UPDATE_TIME messages reach the service; other route types are
                // ignored.
                service.callbackUpdateTradeOpenTime(callbackEntity);
                break;

            // 非法参数
            default:
                break;

        }

    }

    /**
     * ActiveMQ.DLQ is the broker's default dead-letter destination for messages whose delivery
     * kept failing.
     */
    @JmsListener(destination = "ActiveMQ.DLQ")
    public void activeMQDLQ(String content) throws Exception {
        log.info("destination:ActiveMQ.DLQ,content:" + content);
        JSONObject activeMQDLQ = JSON.parseObject(content);
        // A top-level routeType marks an original trade request. A top-level code with routeType
        // inside data marks a callback envelope. Any other shape is only logged.
        String routeType = activeMQDLQ.getString("routeType");
        // 新交易回调处理
        if (!Strings.isNullOrEmpty(routeType)) {
            switch (routeType) {
                case "TRANS_INFO_INSERT":
                    TradeToManagerEntity tradeToManagerEntity = JSON.parseObject(content, TradeToManagerEntity.class);
                    // The insert request is handled here through the two-argument overload, with
                    // -1 as its first argument.
                    service.callbackTradeInsert(-1, tradeToManagerEntity);
                    break;

                case "TRANS_INFO_CLOSE":
                    // Close requests are resent rather than processed here. The normal close goes
                    // to the callback destination read by callbackCloseTradeTrans, while the
                    // abnormal close goes to TRANS_INFO_ABNORMAL_CLOSE, which no listener in this
                    // class consumes.
                    mqSendService.send("TRANS_INFO_CLOSE_CALLBACK", content);
                    break;

                case "TRANS_INFO_ABNORMAL_CLOSE":
                    mqSendService.send("TRANS_INFO_ABNORMAL_CLOSE", content);
                    break;
                // Unknown route types are dropped after logging.
                default:

            }
        } else {
            Integer code = activeMQDLQ.getInteger("code");
            if (null != code) {
                // Callback envelopes are parsed again into their typed entity and passed to the
                // same service methods the regular listeners use, without being requeued.
                routeType = activeMQDLQ.getJSONObject("data").getString("routeType");
                if (!Strings.isNullOrEmpty(routeType)) {
                    switch (routeType) {
                        case "TRANS_INFO_INSERT":
                            TradeCallbackEntity callbackEntity = JSON.parseObject(content, TradeCallbackEntity.class);
                            service.callbackTradeInsert(callbackEntity);
                            break;

                        case "TRANS_INFO_CLOSE":
                            TradeCloseCallbackEntity tradeCloseCallbackEntity = JSON.parseObject(content, TradeCloseCallbackEntity.class);
                            service.callbackTradeClose(tradeCloseCallbackEntity);
                            break;

                        case "TRANS_INFO_ABNORMAL_CLOSE":
                            TradeCloseCallbackEntity abTradeCloseCallbackEntity = JSON.parseObject(content, TradeCloseCallbackEntity.class);
                            followOrderAbnormalRecordService.callbackTradeClose(abTradeCloseCallbackEntity);
                            break;
                        default:

                    }
                }
            }

        }

    }
}
