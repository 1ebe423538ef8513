/*
 * Collects manager error reports in memory and mails them in batches. Callers hand errors to
 * addErrorInfo, which queues them unless a dev or test profile is active. A scheduled job drains
 * the shared static queue, merges repeats of the same serial and error code, and sends one email
 * to the recipients held in the MANAGER_ERROR_EMAIL system config.
 */
package com.crm.followorder.configuration;

import com.alibaba.fastjson.JSON;
import com.crm.followorder.service.SysConfigService;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MangerErrorSendEmailComponent {

    /**
     * Static, so offers from concurrent callers are serialized across all instances.
     */
    private static Object obLock = new Object();

    @Autowired
    private EmailService emailService;

    /**
     * Cached profile check: null until the first isDev call, then fixed for the life of the JVM.
     */
    private static Boolean isDev = null;

    @Autowired
    private Environment environment;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Public and static, so any class can reach it directly; the concurrent queue lets the
     * scheduler poll while callers offer.
     */
    public static Queue<ErrorManager> errorManagerQueue = new ConcurrentLinkedQueue<ErrorManager>();

    public void addErrorInfo(Integer errorCode, String type, String platform, String serial, Object contentObject) {
        // 如果是开发 则不发送
        if (isDev()) {
            return;
        }
        synchronized (obLock) {
            ErrorManager errorManager = new ErrorManager();
            errorManager.setSerial(serial);
            // The content object is kept as its JSON text. Each entry starts with an error count
            // of 1, which the sender raises when it merges duplicates.
            errorManager.setContent(JSON.toJSONString(contentObject));
            errorManager.setErrorCode(errorCode);
            errorManager.setTime(new Date());
            errorManager.setType(type);
            errorManager.setErrorNumber(1);
            errorManager.setPlatform(platform);
            errorManagerQueue.offer(errorManager);
        }
    }

    /**
     * fixedDelay waits 60 seconds after the previous run ends, not after it starts.
     */
    @Scheduled(fixedDelay = 60000L)
    private void sendErrorEmail() throws ServiceException {
        if (errorManagerQueue == null || errorManagerQueue.isEmpty()) {
            return;
        }

        Map<String, ErrorManager> errorManagerMap = new HashMap<>();
        ErrorManager errorManager = errorManagerQueue.poll();
        while (errorManager != null) {
            // Entries merge on the serial concatenated with the error code. For example, three
            // queued errors with serial "S1" and code 500 share the key "S1500", leaving the first
            // entry with errorNumber 3.
            String key = errorManager.getSerial() + errorManager.getErrorCode();
            ErrorManager error = errorManagerMap.getOrDefault(key, null);
            if (error != null) {
                error.setErrorNumber(error.getErrorNumber() + 1);
            } else {
                error = errorManager;
            }
            errorManagerMap.put(key, error);
            errorManager = errorManagerQueue.poll();
        }

        Collection<ErrorManager> errorManagers = errorManagerMap.values();
        if (errorManagers != null && errorManagers.size() > 0) {
            SysConfigTable sysConfigTable = sysConfigService.getByCode("MANAGER_ERROR_EMAIL");
            // Returning here discards the batch, because it has already been polled off the queue.
            if (sysConfigTable == null || Strings.isNullOrEmpty(sysConfigTable.getValue())) {
                return;
            }
            //封装参数
            SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
            sysEmailSendEntity.setAddIp("127.0.0.1");
            sysEmailSendEntity.setAddTime(new Date());
            sysEmailSendEntity.setAddUser(-1L);
            StringBuffer contentBuffer = new StringBuffer();
            for (ErrorManager errorInfo : errorManagers) {
                // Each merged entry becomes one JSON block, followed by a blank line.
                contentBuffer.append(JSON.toJSONString(errorInfo) + "\n\n");
            }
            sysEmailSendEntity.setSubject("Manager Error");
            sysEmailSendEntity.setContent(contentBuffer.toString());
            sysEmailSendEntity.setUsers(sysConfigTable.getValue());
            sysEmailSendEntity.setEmailConfigId(4L);
            sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.TO_MANAGER_ERROR_INFO);
            emailService.sendEmail(sysEmailSendEntity);
        }
    }

    private boolean isDev() {
        // Resolved once: true when any active profile is exactly "dev" or "test", otherwise false.
        if (isDev == null) {
            if (environment.getActiveProfiles() == null || environment.getActiveProfiles().length <= 0) {
                isDev = false;
            }
            for (String value : environment.getActiveProfiles()) {
                if ("dev".equals(value) || "test".equals(value)) {
                    isDev = true;
                    return isDev;
                }
            }
        }
        if (isDev == null) {
            isDev = false;
        }
        return isDev;
    }

}
