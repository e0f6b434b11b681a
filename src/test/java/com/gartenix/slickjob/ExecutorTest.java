/*
 * Exercises the executor side end to end: a second executor registering in ZooKeeper, the
 * executor's HTTP API called through ExecutorClient, and run results returning to
 * schedule_job_log. Two extra handlers are registered once for the class, one that always throws
 * and one that sleeps 2 s; the retry, kill, blocking and timeout checks depend on them. Most
 * checks add and start a job, trigger it through the admin API, take its newest log row and poll
 * until handle_code is no longer 0.
 */
package com.gartenix.slickjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.impl.ExecutorClient;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.KillParam;
import com.gartenix.slickjob.core.domain.LogParam;
import com.gartenix.slickjob.core.domain.LogResult;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.executor.SlickJobExecutor;
import com.gartenix.slickjob.core.executor.handler.IJobHandler;
import com.gartenix.slickjob.core.zookeeper.ZkCli;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The executor library and the results' way back through ZooKeeper and /api/callback.
 */
class ExecutorTest extends SlickJobTestBase {

    /**
     * This cron does not fire during a test run, so only manual triggers create log rows.
     */
    private static final String NEVER = "0 0 0 1 1 ? 2099";

    /**
     * Runs once before any test, so jobs can name these handlers in executorHandler.
     */
    @BeforeAll
    static void registerHandlers() {
        SlickJobExecutor.registJobHandler("failJobHandler", new IJobHandler() {
            @Override
            public ReturnT<String> execute(String param) {
                throw new IllegalStateException("failed on purpose");
            }
        });
        SlickJobExecutor.registJobHandler("slowJobHandler", new IJobHandler() {
            @Override
            public ReturnT<String> execute(String param) throws Exception {
                Thread.sleep(2000);
                return ReturnT.SUCCESS;
            }
        });
    }

    /**
     * The start reply is not checked here.
     */
    private int startedJob(Map<String, Object> job) throws Exception {
        int jobId = addJob(job);
        post("/jobinfo/start", "id", String.valueOf(jobId));
        return jobId;
    }

    /**
     * Takes the largest log id for the job as the run just triggered, which holds while nothing
     * else logs for that job at the same time.
     */
    private long trigger(int jobId, String param) throws Exception {
        post("/jobinfo/trigger", "id", String.valueOf(jobId), "executorParam", param);
        return jdbc.queryForObject("SELECT MAX(id) FROM schedule_job_log WHERE job_id = ?", Long.class, jobId);
    }

    private Map<String, Object> handled(long logId) throws Exception {
        // Polls for up to 15 until handle_code is no longer 0, then returns the whole row; if the
        // wait runs out, the assertion fails.
        assertTrue(waitFor(15, () -> jdbc.queryForObject("SELECT handle_code FROM schedule_job_log WHERE id = ?", Integer.class, logId) != 0));
        return jdbc.queryForMap("SELECT * FROM schedule_job_log WHERE id = ?", logId);
    }

    @Test
    void registersWhileRunningAndAnswersWithItsToken() throws Exception {
        // A separate ZooKeeper client is used to inspect the registration nodes directly.
        ZkCli zk = new ZkCli("localhost:2181", 10000);
        String name = unique("reg-");
        SlickJobExecutor other = new SlickJobExecutor();
        other.setAppName(name);
        other.setZkServer("localhost:2181");
        other.setPort(19998);
        other.start();
        // The second executor appears under register/<app name>/<ip:port>.
        assertTrue(waitFor(10, () -> zk.exists("/slick-platform/register/" + name + "/127.0.0.1:19998")));
        other.destroy();
        // destroy removes the app's whole node, while the main executor's registration stays in
        // place.
        assertFalse(zk.exists("/slick-platform/register/" + name));
        assertTrue(zk.getChildren("/slick-platform/register/" + APP_NAME).contains(EXECUTOR_ADDRESS));
        zk.close();

        // With appSecret as the access token the beat succeeds; a wrong token gets the exact
        // message checked next.
        ExecutorClient executor = new ExecutorClient("http://" + EXECUTOR_ADDRESS, appSecret);
        assertEquals(200, executor.beat().getCode());
        assertEquals("The access token is wrong.", new ExecutorClient("http://" + EXECUTOR_ADDRESS, "wrong").beat().getMsg());

        TriggerParam unknown = new TriggerParam();
        unknown.setGlueType("BEAN");
        unknown.setExecutorHandler("noSuchHandler");
        // A BEAN trigger naming a handler that is not registered is refused with 500.
        assertEquals(500, executor.run(unknown).getCode());

        int jobId = startedJob(job("BEAN", "demoJobHandler", NEVER));
        long logId = trigger(jobId, "p1");
        assertEquals(200, handled(logId).get("handle_code"));
        ReturnT<LogResult> log = executor.log(new LogParam(0, logId, 1));
        // The run's log holds the demo handler's output with the parameter p1, and isEnd is true
        // once the run has finished.
        assertTrue(log.getContent().getLogContent().contains("demoJobHandler, param:p1"));
        assertTrue(log.getContent().isEnd());

        int slowJob = startedJob(job("BEAN", "slowJobHandler", NEVER));
        long slowLog = trigger(slowJob, "");
        // While the slow handler sleeps, idleBeat reports the job busy with 500, and its log is
        // not yet at its end.
        assertTrue(waitFor(5, () -> executor.idleBeat(new IdleBeatParam(slowJob)).getCode() == 500));
        assertFalse(executor.log(new LogParam(0, slowLog, 1)).getContent().isEnd());
        // kill ends the run: idleBeat then answers 200, and the callback's handle_msg carries the
        // manual-stop text.
        assertEquals(200, executor.kill(new KillParam(slowJob)).getCode());
        assertEquals(200, executor.idleBeat(new IdleBeatParam(slowJob)).getCode());
        assertTrue(((String) handled(slowLog).get("handle_msg")).contains("人工手动终止"));
    }

    /**
     * Checks that a Groovy glue job can use injected beans, that a shell glue job's output lands
     * in the run log, and that a nonzero shell exit counts as a failure.
     */
    @Test
    void groovyJobGetsBeansAndShellJobLogsItsOutput() throws Exception {
        // Glue jobs take their code from glueSource, so no handler name is given.
        Map<String, Object> groovy = job("GLUE_GROOVY", null, NEVER);
        // The script class extends IJobHandler and has a bean injected with @Autowired; its result
        // is whatever that bean's demoJobHandler returns.
        groovy.put("glueSource", "import com.gartenix.slickjob.common.ReturnT\n"
                + "import com.gartenix.slickjob.core.executor.handler.IJobHandler\n"
                + "import org.springframework.beans.factory.annotation.Autowired\n"
                + "class GroovyJob extends IJobHandler {\n"
                + "  @Autowired example.ExampleExecutor.DemoJob demoJob\n"
                + "  ReturnT<String> execute(String param) { return demoJob.demoJobHandler('groovy ' + param) }\n"
                + "}\n");
        Map<String, Object> groovyLog = handled(trigger(startedJob(groovy), "g"));
        assertEquals(200, groovyLog.get("handle_code"));
        // The script passes "groovy " plus the param g to demoJobHandler, which answers "hello
        // groovy g".
        assertEquals("hello groovy g", groovyLog.get("handle_msg"));

        Map<String, Object> shell = job("GLUE_SHELL", null, NEVER);
        // The script has CRLF line ends, and the trigger param must still arrive as $1 and show up
        // in the run log.
        shell.put("glueSource", "#!/bin/bash\r\necho \"shell says $1\"\r\nexit 0\r\n");
        long shellLog = trigger(startedJob(shell), "hi");
        assertEquals(200, handled(shellLog).get("handle_code"));
        ReturnT<LogResult> log = new ExecutorClient("http://" + EXECUTOR_ADDRESS, appSecret).log(new LogParam(0, shellLog, 1));
        assertTrue(log.getContent().getLogContent().contains("shell says hi"));

        // A new job is added from the same map, and an exit code of 3 must give handle_code 500.
        shell.put("glueSource", "exit 3");
        assertEquals(500, handled(trigger(startedJob(shell), "")).get("handle_code"));
    }

    @Test
    void failedRunIsRetriedAndSuccessRunsChildJob() throws Exception {
        Map<String, Object> failing = job("BEAN", "failJobHandler", NEVER);
        // failRetryCount 2 means the first failed run plus two RETRY runs, so three rows end with
        // 500.
        failing.put("failRetryCount", 2);
        int failJob = startedJob(failing);
        assertTrue(((String) handled(trigger(failJob, "")).get("handle_msg")).contains("failed on purpose"));
        assertTrue(waitFor(15, () -> logCount(failJob, "RETRY") == 2
                && jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_log WHERE job_id = ? AND handle_code = 500", Integer.class, failJob) == 3));
        // After a further pause the count must still be 2, so retries stop at the limit.
        Thread.sleep(1000);
        assertEquals(2, logCount(failJob, "RETRY"));

        int child = startedJob(job("BEAN", "demoJobHandler", NEVER));
        Map<String, Object> parent = job("BEAN", "demoJobHandler", NEVER);
        // childJobId links the parent to the child; one successful parent run must produce exactly
        // one successful child run with trigger type PARENT.
        parent.put("childJobId", String.valueOf(child));
        handled(trigger(startedJob(parent), "parent"));
        assertTrue(waitFor(15, () -> jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_log WHERE job_id = ? AND trigger_type = 'PARENT' AND handle_code = 200",
                Integer.class, child) == 1));
    }

    @Test
    void blockStrategiesAndTimeout() throws Exception {
        // The expected codes per strategy while the slow handler is busy: SERIAL_EXECUTION runs
        // both in turn, DISCARD_LATER drops the second, and COVER_EARLY ends the first with 500
        // and runs the second; 0 marks a second run whose trigger itself fails.
        Map<String, Integer> secondCode = Map.of("SERIAL_EXECUTION", 200, "DISCARD_LATER", 0, "COVER_EARLY", 200);
        Map<String, Integer> firstCode = Map.of("SERIAL_EXECUTION", 200, "DISCARD_LATER", 200, "COVER_EARLY", 500);
        for (String strategy : List.of("SERIAL_EXECUTION", "DISCARD_LATER", "COVER_EARLY")) {
            Map<String, Object> slow = job("BEAN", "slowJobHandler", NEVER);
            slow.put("executorBlockStrategy", strategy);
            int jobId = startedJob(slow);
            long first = trigger(jobId, "1");
            // The pause lets the first run start before the second trigger arrives.
            Thread.sleep(300);
            long second = trigger(jobId, "2");
            assertEquals(firstCode.get(strategy), handled(first).get("handle_code"), strategy);
            if (secondCode.get(strategy) == 0) {
                // A dropped run never gets a handle code, so its trigger_code of 500 is checked
                // instead.
                assertEquals(500, jdbc.queryForObject("SELECT trigger_code FROM schedule_job_log WHERE id = ?", Integer.class, second));
            } else {
                assertEquals(secondCode.get(strategy), handled(second).get("handle_code"), strategy);
            }
        }

        Map<String, Object> overrun = job("BEAN", "slowJobHandler", NEVER);
        // An executeTimeout of 1 is shorter than the handler's 2 s sleep, so the run ends with 500
        // and a message mentioning timeout.
        overrun.put("executeTimeout", 1);
        Map<String, Object> log = handled(trigger(startedJob(overrun), ""));
        assertEquals(500, log.get("handle_code"));
        assertTrue(((String) log.get("handle_msg")).contains("timeout"));
    }
}
