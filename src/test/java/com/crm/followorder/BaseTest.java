package com.crm.followorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jms.ConnectionFactory;
import javax.jms.TextMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole application against MariaDB, Redis and ActiveMQ, with its scheduler and listeners
 * running. Each test starts from empty tables.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public abstract class BaseTest {

    private static final String[] TABLES = {"follow_deal_subscribe", "follow_order_record", "follow_order_abnormal_record",
            "sys_config", "sys_email_template", "user_info", "mt4_trades", "mt5_positions", "mt5_deals"};

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected MockMvc mvc;

    @Autowired
    private ConnectionFactory connectionFactory;

    protected JmsTemplate jms;

    @Before
    public void clean() {
        for (String table : TABLES) {
            jdbc.update("DELETE FROM " + table);
        }
        jms = new JmsTemplate(connectionFactory);
    }

    /**
     * Inserts a row from column and value pairs and returns its generated id, if any, read on the
     * insert's own connection.
     */
    protected long insert(String table, Object... columnsAndValues) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[columnsAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            columns.append(i > 0 ? "," : "").append('`').append(columnsAndValues[2 * i]).append('`');
            marks.append(i > 0 ? ",?" : "?");
            values[i] = columnsAndValues[2 * i + 1];
        }
        String sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
        KeyHolder key = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(values).setValues(statement);
            return statement;
        }, key);
        return key.getKey() == null ? 0 : key.getKey().longValue();
    }

    protected Map<String, Object> row(String sql, Object... args) {
        return jdbc.queryForMap(sql, args);
    }

    /**
     * Now moved by the given seconds, to the second as MT stores it.
     */
    protected static Timestamp time(long seconds) {
        return new Timestamp((System.currentTimeMillis() / 1000 + seconds) * 1000);
    }

    protected void drain(String... queues) {
        jms.setReceiveTimeout(200);
        for (String queue : queues) {
            while (jms.receive(queue) != null) {
                // left over from an earlier test
            }
        }
    }

    /**
     * The next message on the queue as JSON, or null after the timeout.
     */
    protected JSONObject receive(String queue, long timeoutMillis) throws Exception {
        jms.setReceiveTimeout(timeoutMillis);
        TextMessage message = (TextMessage) jms.receive(queue);
        return message == null ? null : JSON.parseObject(message.getText());
    }

    protected void send(String queue, Object body) {
        jms.convertAndSend(queue, body instanceof String ? body : JSON.toJSONString(body));
    }

    /**
     * Waits up to the timeout for the condition, as the scheduler or a listener acts.
     */
    protected void await(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(200);
        }
    }
}
