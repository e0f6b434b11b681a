/*
 * Keeps one append-only text file per log id under a configurable directory, with a glue source
 * subdirectory beside the log files. The current log id is kept in an inheritable thread-local. As
 * a result, log(String), and the script output that reuses logFile, go to the file of the
 * execution that set the id on this thread, or on the parent thread before this one was created.
 * readLog returns the lines from a given one-based line number to the end, together with the
 * number of lines the file has.
 */
package com.gartenix.slickjob.core.executor.log;

import com.gartenix.slickjob.core.domain.LogResult;
import com.gartenix.slickjob.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行日志：每个日志 id 一个文件，位于日志目录下
 */
public class JobLogger {
    private static final Logger logger = LoggerFactory.getLogger(JobLogger.class);

    /**
     * The default is a slick-job/jobhandler directory under the JVM temp directory. setLogPath
     * replaces it for every later call, including getGlueSrcPath.
     */
    private static String logPath = System.getProperty("java.io.tmpdir") + File.separator + "slick-job" + File.separator + "jobhandler";

    // 当前线程正在执行的日志 id
    private static final InheritableThreadLocal<Long> contextLogId = new InheritableThreadLocal<>();

    public static void setLogPath(String path) {
        // A null or blank path is ignored and the current path is kept. A non-blank path is
        // trimmed before use.
        if (path != null && path.trim().length() > 0) {
            logPath = path.trim();
        }
    }

    public static String getGlueSrcPath() {
        return logPath + File.separator + "gluesource";
    }

    public static File logFile(long logId) {
        return new File(logPath, logId + ".log");
    }

    public static void setContextLogId(long logId) {
        contextLogId.set(logId);
    }

    public static long getContextLogId() {
        Long logId = contextLogId.get();
        // When no id was set on this thread or inherited, 0 is returned, so such lines are
        // appended to 0.log.
        return logId == null ? 0 : logId;
    }

    /**
     * 写入当前执行的日志
     */
    public static void log(String appendLog) {
        log(getContextLogId(), appendLog);
    }

    public static void log(long logId, String appendLog) {
        String line = DateUtil.formatDateTime(new Date()) + " [" + Thread.currentThread().getName() + "] "
                + (appendLog == null ? "" : appendLog) + System.lineSeparator();
        try {
            // The directory is created on every write, so the first write after setLogPath to a
            // new location does not fail.
            new File(logPath).mkdirs();
            // CREATE with APPEND makes each call add one timestamped, thread-named line to the
            // end, creating the file on first use.
            Files.write(logFile(logId).toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Write failures are only reported to slf4j; the caller gets no error and the line is
            // lost.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 从第 fromLineNum 行（从 1 开始）读到末尾
     */
    public static LogResult readLog(long logId, int fromLineNum, boolean end) {
        File file = logFile(logId);
        if (!file.exists()) {
            // When the file is missing, toLineNum is 0 and the content is an error text rather
            // than log lines.
            return new LogResult(fromLineNum, 0, "readLog fail, logFile not exists", end);
        }
        StringBuilder logContent = new StringBuilder();
        int toLineNum = 0;
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                toLineNum++;
                if (toLineNum >= fromLineNum) {
                    logContent.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            // If reading fails, readAllLines has read nothing, so the result has toLineNum 0 and
            // empty content.
            logger.error(e.getMessage(), e);
        }
        return new LogResult(fromLineNum, toLineNum, logContent.toString(), end);
    }

}
