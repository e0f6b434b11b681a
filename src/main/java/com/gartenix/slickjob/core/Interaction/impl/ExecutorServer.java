/*
 * Runs the executor's HTTP endpoint on the JDK's built-in server. Each request is checked for POST
 * and the access token, routed by exact path to one of five operations, and answered with the
 * Gson-serialized ReturnT. run decides for each job whether to reuse, replace or create its thread
 * through SlickJobExecutor's thread registry and then queues the trigger on it; idleBeat, kill and
 * log read or change that same registry. start must run before any request is served, and stop
 * releases the server and its pool.
 */
package com.gartenix.slickjob.core.Interaction.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.ExecutorInteraction;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.KillParam;
import com.gartenix.slickjob.core.domain.LogParam;
import com.gartenix.slickjob.core.domain.LogResult;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.executor.SlickJobExecutor;
import com.gartenix.slickjob.core.executor.enums.ExecutorBlockStrategyEnum;
import com.gartenix.slickjob.core.executor.glue.GlueFactory;
import com.gartenix.slickjob.core.executor.glue.GlueTypeEnum;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;
import com.gartenix.slickjob.core.executor.handler.impl.GlueJobHandler;
import com.gartenix.slickjob.core.executor.handler.impl.ScriptJobHandler;
import com.gartenix.slickjob.core.executor.log.JobLogger;
import com.gartenix.slickjob.core.executor.thread.JobThread;
import com.gartenix.slickjob.util.GsonTool;
import com.gartenix.slickjob.util.JobRemotingUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行器一侧：在端口上以 HTTP 接收 /beat、/idleBeat、/run、/kill、/log
 */
public class ExecutorServer implements ExecutorInteraction {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorServer.class);

    private HttpServer httpServer;
    private ExecutorService serverPool;

    /**
     * A backlog of 0 lets the server use the system default; the fixed pool of 20 threads handles
     * requests, so at most 20 are processed at once and the rest wait.
     */
    public void start(int port, String accessToken) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        serverPool = Executors.newFixedThreadPool(20);
        httpServer.setExecutor(serverPool);
        // A single root context receives every path, so routing happens in process by exact path
        // match.
        httpServer.createContext("/", exchange -> handle(exchange, accessToken));
        httpServer.start();
        logger.info(">>>>>>>>>>> slick-job remoting server start success, port = {}", port);
    }

    public void stop() {
        if (httpServer != null) {
            // stop(0) closes at once without waiting for exchanges in progress; shutdownNow then
            // interrupts any handler threads still running.
            httpServer.stop(0);
            serverPool.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange, String accessToken) throws IOException {
        ReturnT<?> result;
        try {
            String uri = exchange.getRequestURI().getPath();
            // The body is read in full before any check, so even a refused request has it
            // consumed.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The checks run in order: a non-POST method is refused first. Then, only when a
            // non-blank accessToken is configured, the header must equal it exactly, so a missing
            // header fails. Only a request that passes both reaches process.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                result = new ReturnT<String>(ReturnT.FAIL_CODE, "invalid request, HttpMethod not support.");
            } else if (accessToken != null && accessToken.trim().length() > 0
                    && !accessToken.equals(exchange.getRequestHeaders().getFirst(JobRemotingUtil.SLICK_JOB_ACCESS_TOKEN))) {
                result = new ReturnT<String>(ReturnT.FAIL_CODE, "The access token is wrong.");
            } else {
                result = process(uri, body);
            }
        } catch (Exception e) {
            // Any exception from reading, parsing or an operation becomes a FAIL_CODE reply
            // carrying its message, so the client still gets JSON.
            logger.error(e.getMessage(), e);
            result = new ReturnT<String>(ReturnT.FAIL_CODE, "request error:" + e.getMessage());
        }
        byte[] response = GsonTool.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // The HTTP status is 200 for every outcome, refusals included, so success or failure lives
        // only in the JSON code; the exact byte length is sent as the content length.
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /**
     * Paths match exactly, so "/run/" or "/Run" falls to the default branch; /beat ignores the
     * body, and each other path parses the body into its own parameter type.
     */
    private ReturnT<?> process(String uri, String body) {
        switch (uri) {
            case "/beat":
                return beat();
            case "/idleBeat":
                return idleBeat(GsonTool.fromJson(body, IdleBeatParam.class));
            case "/run":
                return run(GsonTool.fromJson(body, TriggerParam.class));
            case "/kill":
                return kill(GsonTool.fromJson(body, KillParam.class));
            case "/log":
                return log(GsonTool.fromJson(body, LogParam.class));
            default:
                return new ReturnT<String>(ReturnT.FAIL_CODE, "invalid request, uri-mapping(" + uri + ") not found.");
        }
    }

    @Override
    public ReturnT<String> beat() {
        // Reports liveness only: it succeeds whenever the server can be reached.
        return ReturnT.SUCCESS;
    }

    @Override
    public ReturnT<String> idleBeat(IdleBeatParam idleBeatParam) {
        // Busy means the job's thread is running or has triggers queued; a job with no registered
        // thread counts as idle.
        JobThread jobThread = SlickJobExecutor.loadJobThread(idleBeatParam.getJobId());
        if (jobThread != null && jobThread.isRunningOrHasQueue()) {
            return new ReturnT<String>(ReturnT.FAIL_CODE, "job thread is running or has trigger queue.");
        }
        return ReturnT.SUCCESS;
    }

    @Override
    public ReturnT<String> run(TriggerParam triggerParam) {
        // Starts from the job's current thread and its handler. Each branch below keeps them only
        // while they still fit this trigger; otherwise it nulls them and sets removeOldReason,
        // which registJobThread later hands to the old thread.
        JobThread jobThread = SlickJobExecutor.loadJobThread(triggerParam.getJobId());
        IJobHandler jobHandler = jobThread != null ? jobThread.getHandler() : null;
        String removeOldReason = null;

        GlueTypeEnum glueTypeEnum = GlueTypeEnum.match(triggerParam.getGlueType());
        // BEAN looks the handler up by name. A different instance from the thread's forces a new
        // thread, but an unknown name returns a failure before registJobThread is reached, so any
        // existing thread stays registered.
        if (GlueTypeEnum.BEAN == glueTypeEnum) {
            IJobHandler newJobHandler = SlickJobExecutor.loadJobHandler(triggerParam.getExecutorHandler());
            if (jobThread != null && jobHandler != newJobHandler) {
                removeOldReason = "更换JobHandler或更换任务模式，终止旧任务线程";
                jobThread = null;
                jobHandler = null;
            }
            if (jobHandler == null) {
                jobHandler = newJobHandler;
                if (jobHandler == null) {
                    return new ReturnT<String>(ReturnT.FAIL_CODE, "job handler [" + triggerParam.getExecutorHandler() + "] not found.");
                }
            }
        } else if (GlueTypeEnum.GLUE_GROOVY == glueTypeEnum) {
            // GLUE(Java) keeps the old thread only if its handler is a GlueJobHandler with the
            // same glueUpdatetime; e.g. a thread built for 1000 and a trigger carrying 1005 forces
            // recompiling and a new thread, while equal times reuse the compiled handler without
            // reading glueSource.
            if (jobThread != null && !(jobHandler instanceof GlueJobHandler
                    && ((GlueJobHandler) jobHandler).getGlueUpdatetime() == triggerParam.getGlueUpdatetime())) {
                removeOldReason = "更新任务逻辑或更换任务模式，终止旧任务线程";
                jobThread = null;
                jobHandler = null;
            }
            if (jobHandler == null) {
                try {
                    // A compile or instantiation failure returns its message before
                    // registJobThread, so any old thread stays registered.
                    jobHandler = new GlueJobHandler(GlueFactory.getInstance().loadNewInstance(triggerParam.getGlueSource()), triggerParam.getGlueUpdatetime());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    return new ReturnT<String>(ReturnT.FAIL_CODE, e.getMessage());
                }
            }
        } else if (glueTypeEnum != null && glueTypeEnum.isScript()) {
            // Script types follow the same update-time rule with ScriptJobHandler, built from the
            // job id, the update time, the source and the glue type.
            if (jobThread != null && !(jobHandler instanceof ScriptJobHandler
                    && ((ScriptJobHandler) jobHandler).getGlueUpdatetime() == triggerParam.getGlueUpdatetime())) {
                removeOldReason = "更新任务逻辑或更换任务模式，终止旧任务线程";
                jobThread = null;
                jobHandler = null;
            }
            if (jobHandler == null) {
                jobHandler = new ScriptJobHandler(triggerParam.getJobId(), triggerParam.getGlueUpdatetime(), triggerParam.getGlueSource(), glueTypeEnum);
            }
        } else {
            // An unknown or null glueType is refused here, since GlueTypeEnum.match returns null
            // for both.
            return new ReturnT<String>(ReturnT.FAIL_CODE, "glueType[" + triggerParam.getGlueType() + "] is not valid.");
        }

        // 阻塞处理策略
        if (jobThread != null) {
            // The strategy matters only when a fitting thread already exists. A missing or unknown
            // name falls back to SERIAL_EXECUTION, which takes neither branch below, so the
            // trigger is queued on the existing thread.
            ExecutorBlockStrategyEnum blockStrategy = ExecutorBlockStrategyEnum.match(triggerParam.getExecutorBlockStrategy(), ExecutorBlockStrategyEnum.SERIAL_EXECUTION);
            // DISCARD_LATER refuses this trigger while the thread is busy; when the thread is idle
            // the trigger is queued as usual.
            if (ExecutorBlockStrategyEnum.DISCARD_LATER == blockStrategy && jobThread.isRunningOrHasQueue()) {
                return new ReturnT<String>(ReturnT.FAIL_CODE, "阻塞处理策略-生效：" + blockStrategy.getTitle());
            }
            // COVER_EARLY replaces a busy thread: a new thread with the same handler is
            // registered, and the old one is told to stop with this reason and is interrupted.
            if (ExecutorBlockStrategyEnum.COVER_EARLY == blockStrategy && jobThread.isRunningOrHasQueue()) {
                removeOldReason = "阻塞处理策略-生效：" + blockStrategy.getTitle();
                jobThread = null;
            }
        }

        if (jobThread == null) {
            // Reached with a null thread for a first run, a handler change or a cover;
            // removeOldReason is only used if an old thread is actually replaced.
            jobThread = SlickJobExecutor.registJobThread(triggerParam.getJobId(), jobHandler, removeOldReason);
        }
        // The reply comes from the thread's queue push, so its code tells whether the trigger was
        // accepted.
        return jobThread.pushTriggerQueue(triggerParam);
    }

    @Override
    public ReturnT<String> kill(KillParam killParam) {
        // Killing a job with no thread still returns SUCCESS_CODE, with a message, so a repeated
        // kill does not report failure.
        if (SlickJobExecutor.loadJobThread(killParam.getJobId()) != null) {
            SlickJobExecutor.removeJobThread(killParam.getJobId(), "人工手动终止");
            return ReturnT.SUCCESS;
        }
        return new ReturnT<String>(ReturnT.SUCCESS_CODE, "job thread already killed.");
    }

    @Override
    public ReturnT<LogResult> log(LogParam logParam) {
        // end is true once no job thread holds this logId, meaning the run has finished or was
        // never here; readLog receives it with the starting line.
        boolean end = !SlickJobExecutor.isLogRunning(logParam.getLogId());
        return new ReturnT<LogResult>(JobLogger.readLog(logParam.getLogId(), logParam.getFromLineNum(), end));
    }
}
