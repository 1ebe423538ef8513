/*
 * Feign client posting removal requests to FOLLOW-TASK-SERVICE; each mapping path is appended to
 * the /follow/service/follow/subscribe prefix.
 */
package com.crm.followorder.service;

import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.base.LongEntitys;
import com.crm.rely.backend.core.entity.base.SingleLongEntity;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;

@FeignClient(value = "FOLLOW-TASK-SERVICE", path = "/follow/service/follow/subscribe")
public interface FollowDealSubscribeTaskFeignService {

    @PostMapping("/remove")
    BaseResultDto<Object> remove(SingleLongEntity entity) throws Exception;

    /**
     * Batch counterpart of remove, posting to /removes and returning the remote BaseResultDto.
     */
    @PostMapping("/removes")
    BaseResultDto<Object> removes(LongEntitys entity) throws Exception;
}
