package com.crm.followorder;

import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.test.util.ReflectionTestUtils;

/** The scheduler runs all jobs on one thread; holding it keeps them from doing the work of the job under test. */
abstract class JobsSupport extends BaseTest {

    @Autowired
    private ScheduledAnnotationBeanPostProcessor scheduling;

    /** Blocks the scheduler's thread until the returned latch is counted down. */
    protected CountDownLatch holdScheduler() throws InterruptedException {
        ScheduledTaskRegistrar registrar = (ScheduledTaskRegistrar) ReflectionTestUtils.getField(scheduling, "registrar");
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        registrar.getScheduler().schedule(() -> {
            held.countDown();
            try {
                release.await(2, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, new Date());
        assertTrue("scheduler not held", held.await(60, TimeUnit.SECONDS));
        return release;
    }
}
