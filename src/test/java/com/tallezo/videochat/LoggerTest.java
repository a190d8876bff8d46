package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import d.logging.Logger;
import d.logging.queue.LogEvent;
import d.logging.queue.QueuedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import vendor.logging.support.LogSource;

public class LoggerTest {

    @Test
    public void eachCallQueuesOneEventFromItsSourceOnTheSharedQueue() {
        LogSource a = () -> "a";
        LogSource b = () -> "b";
        LinkedBlockingQueue<LogEvent> queue = new LinkedBlockingQueue<>();
        Logger first = new QueuedLogger(a, queue);
        Logger second = new QueuedLogger(b, queue);
        Throwable t = new RuntimeException();
        first.trace("t");
        first.info("i");
        first.warn("w");
        first.warn("w {}", 1);
        first.warn("w {} {}", 1, 2);
        first.warn("w", t);
        first.error("e");
        first.error("e", t);
        second.info("i");
        List<LogSource> sources = new ArrayList<>();
        queue.forEach(e -> sources.add(e.getSource()));
        assertEquals(List.of(a, a, a, a, a, a, a, a, b), sources);
    }

    @Test
    public void aFullBoundedQueueThrowsToTheCaller() {
        ArrayBlockingQueue<LogEvent> queue = new ArrayBlockingQueue<>(1);
        Logger logger = new QueuedLogger(() -> "full", queue);
        logger.info("fits");
        assertThrows(IllegalStateException.class, () -> logger.error("overflows"));
        assertEquals(1, queue.size());
    }
}
