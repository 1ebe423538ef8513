package com.crm.followorder.constant;

/**
 * describe: 跟单常量
 *
 */
public class FollowOrderConstant {

    /**
     * 跟单指令前缀
     */
    public static final String FOLLOW_ORDER_HEAD = "FO";

    /**
     * 异常跟单准备前缀
     */
    public static final String FOLLOW_ABNORMAL_ORDER_HEAD = "FAO";

}
