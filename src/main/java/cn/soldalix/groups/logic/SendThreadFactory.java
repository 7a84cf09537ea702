package cn.soldalix.groups.logic;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MessageSyncManager 发送线程池的线程工厂：线程按序号命名，后台优先级。
 */
final class SendThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "SendMessageProcess #" + count.getAndIncrement());
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }
}
