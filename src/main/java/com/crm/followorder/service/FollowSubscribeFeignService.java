/*
 * Declares a Spring Cloud Feign client that posts single-value JSON bodies to the FOLLOW-SERVICE
 * subscribe endpoints and returns their BaseResultDto replies.
 */
package com.crm.followorder.service;

import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.base.SingleIntegerEntity;
import com.crm.rely.backend.core.entity.base.SingleLongEntity;
import com.crm.rely.backend.exception.ServiceException;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The path prefix joins each method's mapping, so unfollow posts to
 * /follow/deal/subscribe/unfollow.
 */
@FeignClient(value = "FOLLOW-SERVICE", path = "/follow/deal/subscribe")
public interface FollowSubscribeFeignService {

    /**
     * Takes an integer id in its request body.
     */
    @PostMapping("/unfollow")
    BaseResultDto<Object> unsubscribeFollowById(@RequestBody SingleIntegerEntity request) throws Exception;

    /**
     * Takes a long value rather than an integer.
     */
    @PostMapping("/restoreAccountPermissions")
    BaseResultDto<Object> restoreAccountPermissions(@RequestBody SingleLongEntity request) throws ServiceException;
}
