/*
 * Runs a job whose source is stored as text. The source is written to a file named from the job
 * id, the glue update time and the glue type's suffix. The glue type's command is then started on
 * that file with the trigger parameter, and the code waits for it to exit. The process's stdout
 * and stderr both go to the log file of the thread's context log id, so that id should be set
 * first; without it the output lands in 0.log. Exit code 0 is the only success.
 */
package com.gartenix.slickjob.core.executor.handler.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.executor.glue.GlueTypeEnum;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;
import com.gartenix.slickjob.core.executor.log.JobLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 脚本处理器：源码写入文件后由解释器执行，参数为脚本的第一个参数，输出写入本次执行的日志
 */
public class ScriptJobHandler extends IJobHandler {

    private final int jobId;
    private final long glueUpdatetime;
    private final String gluesource;
    private final GlueTypeEnum glueType;

    public ScriptJobHandler(int jobId, long glueUpdatetime, String gluesource, GlueTypeEnum glueType) {
        this.jobId = jobId;
        this.glueUpdatetime = glueUpdatetime;
        this.gluesource = gluesource;
        this.glueType = glueType;
    }

    public long getGlueUpdatetime() {
        return glueUpdatetime;
    }

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        // Because the name carries glueUpdatetime, an edited source gets a new file, while reruns
        // of the same version reuse the file already on disk. For example, job 7 updated at 1700
        // with suffix S is written to 7_1700S under the glue source directory.
        File scriptFile = new File(JobLogger.getGlueSrcPath(), jobId + "_" + glueUpdatetime + glueType.getSuffix());
        if (!scriptFile.exists()) {
            scriptFile.getParentFile().mkdirs();
            // A null source is written as an empty file, so the command still runs, but on empty
            // input.
            Files.write(scriptFile.toPath(), (gluesource == null ? "" : gluesource).getBytes(StandardCharsets.UTF_8));
        }
        File logFile = JobLogger.logFile(JobLogger.getContextLogId());
        JobLogger.log("----------- script file:" + scriptFile.getAbsolutePath() + " -----------");

        // The parameter is always the script's second argument after the file path. A null
        // parameter becomes an empty string because ProcessBuilder rejects null arguments.
        Process process = new ProcessBuilder(glueType.getCmd(), scriptFile.getAbsolutePath(), param == null ? "" : param)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                .start();
        try {
            // There is no time limit here. JobThread enforces its timeout by interrupting this
            // thread, which makes waitFor throw InterruptedException out of execute.
            int exitValue = process.waitFor();
            if (exitValue == 0) {
                return ReturnT.SUCCESS;
            }
            return new ReturnT<String>(ReturnT.FAIL_CODE, "script exit value(" + exitValue + ") is failed");
        } finally {
            // The finally block kills the process on every exit path, including that interrupt, so
            // a timed-out script does not outlive its trigger.
            process.destroyForcibly();
        }
    }
}
