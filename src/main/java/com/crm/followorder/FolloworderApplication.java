/*
 * Boots the follow-order service as a Spring Boot application. It registers with Eureka, calls
 * other services through Feign, runs scheduled and async jobs, and loads MyBatis mappers and JPA
 * entities.
 */
package com.crm.followorder;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component scanning covers the shared com.crm.rely.backend packages as well as this one, so beans
 * declared there are picked up too.
 */
@SpringBootApplication(scanBasePackages = {"com.crm.followorder", "com.crm.rely.backend"})
@EnableScheduling
@EnableAsync
@EnableEurekaClient
@EnableFeignClients
@MapperScan(value = {"com.crm.followorder.dao.mapper"})
@EntityScan(value = {"com.crm.rely.backend.core.pojo.table"})
public class FolloworderApplication {

    // Standard entry point that starts the Spring context with the command-line arguments.
    public static void main(String[] args) {
        SpringApplication.run(FolloworderApplication.class, args);
    }
}
