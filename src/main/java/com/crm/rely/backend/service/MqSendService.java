package com.crm.rely.backend.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

/**
 * Text messages to ActiveMQ queues. The delay is ActiveMQ's scheduled delivery, honoured when
 * the broker's scheduler is on.
 */
@Service
public class MqSendService {

    @Autowired
    private JmsTemplate jmsTemplate;

    public void send(String queue, String text) {
        jmsTemplate.convertAndSend(queue, text);
    }

    public void send(String queue, String text, long delayMillis) {
        jmsTemplate.convertAndSend(queue, text, message -> {
            message.setLongProperty("AMQ_SCHEDULED_DELAY", delayMillis);
            return message;
        });
    }
}
