/*
 * Logs every exception that escapes a thread once register has installed an instance as the
 * JVM-wide default uncaught-exception handler.
 */
package org.welravio.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 捕获异常
     *
     * @param t 抛出异常的线程
     * @param e 未处理的异常
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Passing the throwable after the one placeholder makes SLF4J print its stack trace.
        log.error("SDK 捕获未处理异常 thread: [{}]: ", t.getName(), e);
    }

    public static void register() {
        // This replaces any earlier default handler, but threads that have their own handler keep
        // using it.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
        log.debug("SDK 已注册全局异常处理器");
    }

}
