package com.crm.followorder.dao.mapper;

import com.crm.rely.backend.core.pojo.view.TradeHistoryView;
import com.crm.rely.backend.core.pojo.view.TradeOrderAndCommentView;
import com.crm.rely.backend.core.pojo.view.TradeView;

import java.util.Date;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * MyBatis mapper over trade data. The single-value methods return boxed Long, Integer or view
 * types, so a lookup with no matching row yields null. Unboxing that into a primitive throws
 * NullPointerException. A single-result method whose query matches several rows makes MyBatis
 * throw TooManyResultsException instead of picking one. getMt5CloseOrderByComment and
 * getMt5OrderCloseVolume take no platform argument. The other lookups need the platform to pick
 * the right data.
 */
@Repository
public interface MTMapper {

    /**
     * 获取最新一笔订单
     *
     * @param platform
     * @param login
     * @param comment
     * @return
     */
    Long getOrder(@Param("platform") String platform, @Param("login") Long login, @Param("comment") String comment);

    /**
     * 获取成交单
     * @param login
     * @param comment
     * @return
     */
    Long getMt5CloseOrderByComment(@Param("login") Long login, @Param("comment") String comment);

    /**
     * 获取订单里对应的登录号
     *
     * @param platform
     * @param order
     * @return
     */
    Long getLoginByOrder(@Param("platform") String platform, @Param("order") Long order);

    /**
     * 获取订单里对应的comment
     *
     * @param platform
     * @param order
     * @return
     */
    String getCommentByOrder(@Param("platform") String platform, @Param("order") Long order);

    /**
     * 获取平仓单
     *
     * @param platform
     * @param order
     * @param followLogin
     * @return
     */
    TradeHistoryView getOrderClose(@Param("platform") String platform, @Param("order") Long order,@Param("followLogin") Long followLogin);

    /**
     * 根据跟随单号查询是否出现过该订单
     * 查询订单评论里是否有该数据
     * @param followPlatform
     * @param dealLogin
     * @param followLogin
     * @param dealOrder
     * @return
     */
    TradeOrderAndCommentView getFollowToOrder(@Param("followPlatform") String followPlatform, @Param("dealLogin") Long dealLogin, @Param("followLogin") Long followLogin,@Param("dealOrder") Long dealOrder);

    /**
     * 根据评论获取该笔订单
     * 需要获取开仓时间进行过滤，避免商品出现重叠 没有发单之前记录有的问题
     * @param followPlatform
     * @param dealLogin
     * @param followLogin
     * @param comment
     * @param openTime
     * @return
     */
    TradeOrderAndCommentView getDealOrderToComment(@Param("followPlatform") String followPlatform, @Param("dealLogin") Long dealLogin, @Param("followLogin") Long followLogin, @Param("comment") String comment,@Param("openTime") Date openTime) ;

    /**
     * 根据登录号获取对应的订单获取 ，
     * 需要开仓时间过滤出准确订单，避免重复无上次发单没记录过订单
     * @param dealLogin
     * @param comment
     * @param openTime
     * @return
     */
    TradeView getDealLoginToComment(@Param("dealLogin") Long dealLogin, @Param("comment") String comment,@Param("openTime") Date openTime);

    /**
     * 获取mt4订单实时信息
     * @param platform
     * @param order
     * @return
     */
    TradeView getOrderInfo(@Param("platform") String platform, @Param("order") Long order);

    /**
     * 获取MT5已平仓多的交易量
     * @param order
     * @return
     */
    Integer getMt5OrderCloseVolume(@Param("order") Long order);

    /**
     * 获取mt5订单信息
     * @param platform
     * @param order
     * @return
     */
    TradeView getMt5DealsInfo(@Param("platform") String platform, @Param("order") Long order);

}
