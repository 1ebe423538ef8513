/*
 * Returns the comment stored for an agent id. When the id is null or the mapper finds no comment
 * it returns "--", so this method never returns null.
 */
package com.crm.followorder.service.impl;

import com.crm.followorder.dao.mapper.UserInfoMapper;
import com.crm.followorder.service.UserInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserInfoServiceImpl implements UserInfoService {

    @Autowired
    private UserInfoMapper userInfoMapper;

    @Override
    public String getComment(Long agentId) {
        if (agentId == null) {
            return "--";
        }
        String comment = userInfoMapper.getComment(agentId);
        if (comment == null) {
            comment = "--";
        }
        return comment;
    }
}
