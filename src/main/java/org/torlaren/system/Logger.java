/*
 * Two stateless static helpers; nothing is buffered, formatted or filtered, and each call writes
 * at once.
 */
package org.torlaren.system;

/*
 * 日志
 */
public class Logger {
    /**
     * 输出调试信息到标准错误
     */
    public static void LogDebug(String msg) {
        System.err.println(msg);
    }
    /**
     * 输出异常及其堆栈到标准错误
     */
    public static void LogError(Exception ex) {
        ex.printStackTrace();
    }
}
