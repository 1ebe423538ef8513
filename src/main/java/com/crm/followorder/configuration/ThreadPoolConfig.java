/*
 * Declares the service's executor beans and a shared one-permit semaphore that callers elsewhere
 * can acquire.
 */
package com.crm.followorder.configuration;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * describe: 线程池配置
 *
 */
@Component
public class ThreadPoolConfig {

    /**
     * One permit, so at most one holder at a time across every user of this static field.
     */
    public static final Semaphore LOGIN_VALID_SEMAPHORE = new Semaphore(1);

    @Bean
    public ListeningExecutorService listeningExecutorService() {

        // Four core threads and a maximum of eight, over a LinkedBlockingDeque created without a
        // capacity. Guava wraps the pool so that submitted tasks return ListenableFutures.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(4, 8, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

        return MoreExecutors.listeningDecorator(threadPoolExecutor);
    }

    /**
     * The pool that @Async("taskExecutor") runs the insert callbacks on.
     */
    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        // Only the core size is set; every other setting keeps the ThreadPoolTaskExecutor default.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        return executor;
    }

}
