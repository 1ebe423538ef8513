/*
 * Reads and writes system config rows with a Redis cache in front of the repository. A lookup
 * checks the cache by code, falls back to the repository and caches what it loads. A save writes
 * the repository and then the cache. The cache also keeps a list of cached codes under a fixed
 * key, which the save path extends and rewrites on every save.
 */
package com.crm.followorder.service.impl;

import com.crm.followorder.dao.repository.SysConfigRepository;
import com.crm.followorder.service.SysConfigService;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.RedisService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysConfigServiceImpl implements SysConfigService {

    @Autowired
    private SysConfigRepository sysConfigRepository;
    @Autowired
    private RedisService redisService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SysConfigTable getByCode(String code) throws ServiceException {
        // A cache hit returns without touching the repository. A miss that the repository also
        // cannot find throws info_not_found. A row loaded here is cached by its code, but the list
        // of codes is not updated.
        SysConfigTable sysConfigTable = redisService.getEntity(code, SysConfigTable.class);
        if (sysConfigTable == null) {
            sysConfigTable = sysConfigRepository.getByCode(code);
            if (sysConfigTable == null) {
                throw ServiceException.exception("info_not_found");
            }
            redisService.save(sysConfigTable.getCode(), sysConfigTable);
        }
        return sysConfigTable;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(SysConfigTable table) throws ServiceException {
        sysConfigRepository.save(table);
        saveCache(table);
    }

    /**
     * The key list is read once and shared by all rows, and each row's save rewrites the whole
     * list. A ServiceException for one row is printed and the remaining rows are still cached.
     */
    private void saveCache(List<SysConfigTable> sysConfigTables) throws ServiceException {
        List<String> configListKey = redisService.getList("CONFIG_CACHE_LIST", String.class);
        sysConfigTables.forEach(v -> {
            try {
                saveCache(v,configListKey);
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        });
    }

    private void saveCache(SysConfigTable sysConfigTable) throws ServiceException {
        saveCache(sysConfigTable,null);
    }

    /**
     * A null list, whether not passed in or absent in Redis, starts empty. A code is added only
     * once, so saving the same code twice keeps one entry. Both the row and the list are written
     * on every call.
     */
    private void saveCache(SysConfigTable sysConfigTable,List<String> configListKey) throws ServiceException {
        if(configListKey==null){
            configListKey = redisService.getList("CONFIG_CACHE_LIST", String.class);
        }
        if (configListKey == null) {
           configListKey = new ArrayList<>(10);
        }
        if (!configListKey.contains(sysConfigTable.getCode())) {
            configListKey.add(sysConfigTable.getCode());
        }
        redisService.save(sysConfigTable.getCode(), sysConfigTable);
        redisService.save("CONFIG_CACHE_LIST", configListKey);
    }

}
