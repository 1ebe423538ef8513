/*
 * Attaches caller identity to every outgoing Feign request. It copies the inbound Access-Token and
 * Language headers when a servlet request is bound to the current thread, adds a fresh per-call
 * Feign-Token, and records the Feign-Token to Access-Token pairing in Redis.
 */
package com.crm.followorder.configuration;

import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.UUIDUtil;
import com.google.common.base.Strings;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class FeignConfiguration implements RequestInterceptor {

    @Autowired
    private RedisService redisService;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // Null when the call starts outside an HTTP request, such as from a scheduled job; then
        // token and language both stay null.
        ServletRequestAttributes attributes=(ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        String token = null;
        String language = null;
        if(null!=attributes){
            HttpServletRequest request = attributes.getRequest();
            token = request.getHeader("Access-Token");
            language = request.getHeader("Language");
        }

        String feignToken = UUIDUtil.getUUID();
        // With no inbound token, the fresh UUID doubles as the Access-Token, so both headers carry
        // the same value.
        if (Strings.isNullOrEmpty(token)) {
            token = feignToken;
        }

        requestTemplate.header("Access-Token", token);
        requestTemplate.header("Feign-Token", feignToken);
        requestTemplate.header("Language", language);

        try {
            // Stored under the Feign-Token key with 300*1000L (300000) as the third argument. A
            // ServiceException is printed and swallowed, so the request still goes out.
            redisService.saveObject(feignToken, token, 300*1000L);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
}
