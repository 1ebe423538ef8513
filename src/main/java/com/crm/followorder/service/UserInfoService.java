package com.crm.followorder.service;

/**
 * Takes the same agentId argument as UserInfoMapper.getComment, and declares no checked exception.
 */
public interface UserInfoService {
    /**
     * 获取代理对应的备注
     * @param agentId 代理id
     * @return
     */
    String getComment(Long agentId);

}
