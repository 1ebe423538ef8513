/*
 * Covers service-level jobs: abnormal-order detection through an HTTP route, removal of an ended
 * subscription by an external task service, manager-error mail, config caching in Redis, mail
 * templates and user remarks. Where a scheduled job would race the test for the same rows or
 * queued errors, holdScheduler from JobsSupport blocks the single scheduler thread, and a finally
 * block releases the returned latch. The task service runs as a separate java process whose log
 * file the test reads. Mail goes to a local SMTP server on the configured mail port.
 */
package com.crm.followorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.crm.followorder.configuration.MangerErrorSendEmailComponent;
import com.crm.followorder.service.SysConfigService;
import com.crm.followorder.service.SysEmailTemplateService;
import com.crm.followorder.service.UserInfoService;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/** The abnormal-order route, the removal at the task-service stand-in, the error mail, configs, templates and remarks. */
public class ServiceJobsTest extends JobsSupport {

    /**
     * A server list for the task service; only the port after its last colon is used, to start the
     * process on that port.
     */
    @Value("${FOLLOW-TASK-SERVICE.ribbon.listOfServers}")
    private String taskService;
    @Value("${spring.mail.port}")
    private int mailPort;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private MangerErrorSendEmailComponent errors;
    @Autowired
    private SysConfigService configs;
    @Autowired
    private SysEmailTemplateService templates;
    @Autowired
    private UserInfoService users;

    @Test
    public void routeRecordsAndClosesAbnormalOrders() throws Exception {
        // Both close queues are drained, since the route sends MT4 closes and an MT5 close and the
        // test later asserts that no further MT5 close arrives.
        drain("MT4_TRANS_INFO_CLOSE", "MT5_TRANS_INFO_CLOSE");
        CountDownLatch release = holdScheduler(); // else the insert schedule does the same for all logins
        try {
            // Record 101 shows order 9601 wholly closed (30 of 30), yet MT4 still holds trade 9602
            // under its serial, so 9602 is an abnormal order.
            insert("follow_order_record", "serial", "FO250101000000000001_101", "follow_login", 2001, "follow_platform", "MT4",
                    "follow_order", 9601, "follow_volume", 30, "follow_total_close_volume", 30, "trade_status", 1, "close_status", 1);
            insert("mt4_trades", "TICKET", 9602, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 1, "VOLUME", 30, "OPEN_TIME", time(-60),
                    "OPEN_PRICE", 1.3, "COMMENT", "FO250101000000000001_101");
            // closed by the upkeep once MT showed 9603 closed, so no close was counted: 9604 left under its serial
            insert("follow_order_record", "serial", "FO250101000000000001_102", "follow_login", 2001, "follow_platform", "MT4",
                    "follow_order", 9603, "follow_volume", 30, "trade_status", 1, "close_status", 1);
            insert("mt4_trades", "TICKET", 9604, "LOGIN", 2001, "SYMBOL", "EURUSD", "CMD", 1, "VOLUME", 30, "OPEN_TIME", time(-60),
                    "OPEN_PRICE", 1.3, "COMMENT", "FO250101000000000001_102");
            // MT5 positions left open under their serial: 9701's record closed 90 of 150 normally (the
            // remainder, not abnormal), 9702's by force, 9703's whole but another open record follows 9703
            for (int i = 1; i <= 3; i++) {
                // Serials 201 to 203 for positions 9701 to 9703. Each position keeps 60 of 150
                // open under its record's serial, with an opening deal of 150.
                String serial = "FO250101000000000001_20" + i;
                insert("follow_order_record", "serial", serial, "follow_login", 2001, "follow_platform", "MT5", "follow_order", 9700 + i,
                        "follow_volume", 150, "follow_total_close_volume", i == 3 ? 150 : 90, "force_close", i == 2 ? 1 : 0,
                        "trade_status", 1, "close_status", 1);
                insert("mt5_positions", "Position", 9700 + i, "Login", 2001, "Volume", 60, "Comment", serial);
                insert("mt5_deals", "Deal", i, "Login", 2001, "PositionID", 9700 + i, "Entry", 0, "Volume", 150, "Comment", serial);
            }
            // This open record also follows 9703, so position 9703 is not treated as abnormal.
            insert("follow_order_record", "serial", "FO250101000000000001_204", "follow_login", 2001, "follow_platform", "MT5",
                    "follow_order", 9703, "trade_status", 1, "close_status", 2);
            // The last path segment is the login 2001 that every seeded row uses.
            mvc.perform(get("/follow/order/abnormal/record/U2FsdGVkX1/2001")).andExpect(status().isOk());
            Map<String, Object> r = row("SELECT * FROM follow_order_abnormal_record WHERE follow_order = 9602");
            String serial = (String) r.get("serial");
            // The abnormal record gets an FAO serial ending in the MT ticket and is stored already
            // at close_status 3 with the trade's volume.
            assertTrue(serial, serial.matches("FAO\\d{18}_9602"));
            assertEquals(3, r.get("close_status"));
            assertEquals(30, r.get("follow_volume"));
            Map<Long, JSONObject> closes = new HashMap<>();
            // The two MT4 closes (9602 and 9604) may arrive in either order, so they are keyed by
            // order.
            for (int i = 0; i < 2; i++) {
                JSONObject close = receive("MT4_TRANS_INFO_CLOSE", 3000);
                closes.put(close.getLong("order"), close);
            }
            assertEquals(row("SELECT serial FROM follow_order_abnormal_record WHERE follow_order = 9604").get("serial"),
                    closes.get(9604L).getString("serial"));
            JSONObject close = closes.get(9602L);
            assertEquals(serial, close.getString("serial"));
            assertEquals("TRANS_INFO_ABNORMAL_CLOSE", close.getString("routeType"));
            assertEquals(9602L, close.getLongValue("order"));
            assertEquals(30, close.getIntValue("volume"));
            // Of the three MT5 positions only the force-closed 9702 is closed, and a 500 ms wait
            // for a second message must come back empty.
            assertEquals(9702L, receive("MT5_TRANS_INFO_CLOSE", 3000).getLongValue("order"));
            assertNull(receive("MT5_TRANS_INFO_CLOSE", 500));
        } finally {
            release.countDown();
        }
    }

    @Test
    public void removesEndedSubscriptionAtTaskService() throws Exception {
        // The process's combined output goes to a temp file, which serves both as the readiness
        // signal and as the request log checked below.
        File out = File.createTempFile("follow-task", ".log");
        // The java launcher runs the source file directly; the port is the text after the last
        // colon, so "host:8099" gives "8099".
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FollowTaskService.java",
                taskService.substring(taskService.lastIndexOf(':') + 1))
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // The assert fails at once if the process died without printing "listening", instead
            // of waiting out the 30 seconds.
            await(30000, () -> {
                String started = new String(Files.readAllBytes(out.toPath()));
                assertTrue(started, stub.isAlive() || started.contains("listening"));
                return started.contains("listening");
            });
            // The subscription ended a minute ago, so the job should end it: status 2 and an
            // unsubscribe time.
            long id = insert("follow_deal_subscribe", "deal_login", 1001, "deal_platform", "MT4", "follow_login", 2001,
                    "follow_platform", "MT4", "status", 1, "start_time", time(-3600), "end_time", time(-60));
            await(25000, () -> Integer.valueOf(2).equals(row("SELECT status FROM follow_deal_subscribe WHERE id = ?", id).get("status")));
            assertTrue(row("SELECT unsubscribe_time FROM follow_deal_subscribe WHERE id = ?", id).get("unsubscribe_time") != null);
            // The service receives the subscription id, both tokens and no Language header. Redis
            // holds the access token, JSON-quoted, under the Feign token as key.
            Matcher line = Pattern.compile("remove id=" + id + " Access-Token=(\\w+) Feign-Token=(\\w+) Language=null")
                    .matcher(new String(Files.readAllBytes(out.toPath())));
            assertTrue(line.find());
            assertEquals("\"" + line.group(1) + "\"", redis.opsForValue().get(line.group(2)));
        } finally {
            // The process is stopped and waited for before its log file is deleted.
            stub.destroy();
            stub.waitFor();
            out.delete();
        }
    }

    @Test
    public void mailsManagerErrors() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(mailPort, "127.0.0.1", "smtp"));
        mail.start();
        CountDownLatch release = holdScheduler(); // the scheduled run would take the errors
        try {
            insert("sys_config", "code", "MANAGER_ERROR_EMAIL", "value", "desk@example.com");
            // The cached value is removed so the recipient is read from the row just inserted.
            redis.delete("MANAGER_ERROR_EMAIL");
            errors.addErrorInfo(-130, "TRANS_INFO_INSERT", "MT4", "FO250101000000000001_131", "answer");
            // Sends the collected errors now rather than waiting for the held schedule.
            ReflectionTestUtils.invokeMethod(errors, "sendErrorEmail");
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("desk@example.com", got[0].getAllRecipients()[0].toString());
            String body = got[0].getContent().toString();
            // The body carries the error as JSON, with its serial and its error code.
            assertTrue(body, body.contains("\"serial\":\"FO250101000000000001_131\"") && body.contains("\"errorCode\":-130"));
        } finally {
            release.countDown();
            mail.stop();
        }
    }

    @Test
    public void configReadThroughAndSave() throws Exception {
        // All three keys are cleared first, so the reads below must come from the database and the
        // cache list starts empty.
        redis.delete(Arrays.asList("CONFIG_READ", "CONFIG_SAVED", "CONFIG_CACHE_LIST"));
        insert("sys_config", "code", "CONFIG_READ", "value", "from-db");
        assertEquals("from-db", configs.getByCode("CONFIG_READ").getValue());
        // The first read falls through to the database and leaves the config cached under its
        // code.
        assertTrue(redis.opsForValue().get("CONFIG_READ").contains("from-db"));
        SysConfigTable saved = new SysConfigTable();
        saved.setCode("CONFIG_SAVED");
        saved.setValue("saved");
        configs.save(saved);
        assertEquals("saved", row("SELECT value FROM sys_config WHERE code = 'CONFIG_SAVED'").get("value"));
        // Saving writes the row and records the code in a JSON list of cached codes; it is the
        // only entry because the list was deleted above.
        assertEquals("[\"CONFIG_SAVED\"]", redis.opsForValue().get("CONFIG_CACHE_LIST"));
        assertEquals("saved", configs.getByCode("CONFIG_SAVED").getValue());
    }

    @Test
    public void templatesByCode() throws Exception {
        insert("sys_email_template", "code", "WELCOME", "subject", "Welcome", "content", "Hello");
        insert("sys_email_template", "code", "CLOSED", "subject", "Closed", "content", "Bye");
        // Both codes are found in one call, and a single code returns that template.
        assertEquals(2, templates.getAllByCodeIn(Arrays.asList("WELCOME", "CLOSED")).size());
        assertEquals("Closed", templates.getByCode("CLOSED").getSubject());
    }

    @Test
    public void agentRemark() {
        insert("user_info", "id", 7, "comment", "desk A");
        // The remark is the user_info comment for the given id.
        assertEquals("desk A", users.getComment(7L));
    }
}
