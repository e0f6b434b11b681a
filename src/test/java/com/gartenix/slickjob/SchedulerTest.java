/*
 * Tests scheduler behaviour that needs this node, ZooKeeper and a live executor: cron firing that
 * stops and resumes with the job, manual triggers, failing triggers with retries, routing
 * strategies, how the leader spreads started jobs over nodes, and recovery of the leader election
 * node. startedJob waits until this node reports itself leader before starting a job. The spread
 * and election checks read ZooKeeper directly: live nodes under SLICK_SERVER_NODE, each node's
 * job-id list under SLICK_SCHEDULE_NODE, and election children under SLICK_LEADER_NODE. Captured
 * console output lets the election test count log messages.
 */
package com.gartenix.slickjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.schedule.distribute.ZookeeperDistribute;
import com.gartenix.slickjob.core.schedule.trigger.TaskGroup;
import com.gartenix.slickjob.core.schedule.trigger.route.ExecutorRouteStrategyEnum;
import com.gartenix.slickjob.core.zookeeper.ZkCli;
import com.gartenix.slickjob.util.NetUtil;
import com.gartenix.slickjob.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Scheduler nodes: cron firing, triggering, routing and the spreading of jobs over the nodes.
 */
@ExtendWith(OutputCaptureExtension.class)
class SchedulerTest extends SlickJobTestBase {

    private static final String NEVER = "0 0 0 1 1 ? 2099";

    /**
     * These are the running application's own beans, so the tests see its leader state and monitor
     * thread.
     */
    @Autowired
    private ZookeeperDistribute zookeeperDistribute;
    @Autowired
    private TaskGroup taskGroup;

    private int startedJob(String cron) throws Exception {
        int jobId = addJob(job("BEAN", "demoJobHandler", cron));
        assertTrue(waitFor(20, zookeeperDistribute::isLeader));
        assertEquals(200, post("/jobinfo/start", "id", String.valueOf(jobId)).get("code"));
        return jobId;
    }

    @Test
    void cronFiresUntilStoppedAndResumesOnStart() throws Exception {
        // With a cron firing every 2 seconds, at least two successful CRON runs must appear within
        // the wait.
        int jobId = startedJob("0/2 * * * * ?");
        assertTrue(waitFor(15, () -> jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_log WHERE job_id = ? AND trigger_type = 'CRON' AND handle_code = 200",
                Integer.class, jobId) >= 2));

        post("/jobinfo/stop", "id", String.valueOf(jobId));
        // The first pause lets a fire already under way finish before the count is taken; the
        // second pause shows no new CRON rows while the job is stopped.
        Thread.sleep(3000);
        int stopped = logCount(jobId, "CRON");
        Thread.sleep(4000);
        assertEquals(stopped, logCount(jobId, "CRON"));

        post("/jobinfo/start", "id", String.valueOf(jobId));
        // Starting the job again must bring new CRON rows.
        assertTrue(waitFor(15, () -> logCount(jobId, "CRON") > stopped));
        post("/jobinfo/remove", "id", String.valueOf(jobId));
    }

    @Test
    void triggerRunsOnceWithParamAndAddress() throws Exception {
        int jobId = startedJob(NEVER);
        // addressList pins the run to the given executor, and the log row records that address,
        // the param and trigger type MANUAL.
        assertEquals(200, post("/jobinfo/trigger", "id", String.valueOf(jobId), "executorParam", "p1", "addressList", EXECUTOR_ADDRESS).get("code"));
        assertTrue(waitFor(15, () -> jdbc.queryForObject("SELECT COUNT(*) FROM schedule_job_log WHERE job_id = ? AND handle_code = 200", Integer.class, jobId) == 1));
        Map<String, Object> log = jdbc.queryForMap("SELECT * FROM schedule_job_log WHERE job_id = ?", jobId);
        assertEquals("MANUAL", log.get("trigger_type"));
        assertEquals("p1", log.get("executor_param"));
        assertEquals(EXECUTOR_ADDRESS, log.get("executor_address"));
        // The demo handler answers "hello " plus the param.
        assertEquals("hello p1", log.get("handle_msg"));
        post("/jobinfo/remove", "id", String.valueOf(jobId));
    }

    @Test
    void triggerWithoutExecutorFailsAndRetries() throws Exception {
        // A fresh app with no executor registered, so every trigger of its job fails.
        String name = unique("noexec");
        post("/app/appAdd", "appName", name);
        int otherApp = jdbc.queryForObject("SELECT id FROM app_info WHERE app_name = ?", Integer.class, name);
        Map<String, Object> job = job("BEAN", "demoJobHandler", NEVER);
        job.put("appId", otherApp);
        job.put("failRetryCount", 1);
        int jobId = addJob(job);

        // The rows are read right after the call, without waiting: a failed trigger and one RETRY,
        // both with trigger_code 500.
        post("/jobinfo/trigger", "id", String.valueOf(jobId));
        List<Map<String, Object>> logs = jdbc.queryForList("SELECT * FROM schedule_job_log WHERE job_id = ? ORDER BY id", jobId);
        assertEquals(2, logs.size());
        assertEquals(500, logs.get(0).get("trigger_code"));
        assertEquals("RETRY", logs.get(1).get("trigger_type"));
        assertEquals(500, logs.get(1).get("trigger_code"));
        post("/app/appRemove", "id", String.valueOf(otherApp));
    }

    /**
     * Routes over one address with no executor behind it and the live executor, checking each
     * strategy's choice.
     */
    @Test
    void routeStrategies() {
        taskGroup.getTaskGroup(appId);
        TriggerParam param = new TriggerParam();
        param.setJobId(-1);
        param.setAppId(appId);
        List<String> addresses = List.of("127.0.0.1:1", EXECUTOR_ADDRESS);

        // FIRST and LAST pick by position in the list.
        assertEquals("127.0.0.1:1", ExecutorRouteStrategyEnum.FIRST.getRouter().route(param, addresses).getContent());
        assertEquals(EXECUTOR_ADDRESS, ExecutorRouteStrategyEnum.LAST.getRouter().route(param, addresses).getContent());
        // Two ROUND calls must cover both addresses, in either order.
        Set<String> rounds = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            rounds.add(ExecutorRouteStrategyEnum.ROUND.getRouter().route(param, addresses).getContent());
        }
        assertEquals(new HashSet<>(addresses), rounds);
        assertTrue(addresses.contains(ExecutorRouteStrategyEnum.RANDOM.getRouter().route(param, addresses).getContent()));
        // FAILOVER and BUSYOVER pass over the dead address and pick the live executor; FAILOVER
        // with only the dead address returns FAIL_CODE.
        assertEquals(EXECUTOR_ADDRESS, ExecutorRouteStrategyEnum.FAILOVER.getRouter().route(param, addresses).getContent());
        assertEquals(EXECUTOR_ADDRESS, ExecutorRouteStrategyEnum.BUSYOVER.getRouter().route(param, addresses).getContent());
        assertEquals(ReturnT.FAIL_CODE, ExecutorRouteStrategyEnum.FAILOVER.getRouter().route(param, List.of("127.0.0.1:1")).getCode());
        // match falls back to the given default for an unknown name.
        assertEquals(ExecutorRouteStrategyEnum.FIRST, ExecutorRouteStrategyEnum.match("unknown", ExecutorRouteStrategyEnum.FIRST));
    }

    @Test
    void jobsSpreadOverNodesAndMoveWhenOneStops() throws Exception {
        // One job fires every 2 seconds and four never fire; all are started.
        int fastJob = startedJob("0/2 * * * * ?");
        List<Integer> created = new ArrayList<>(List.of(fastJob));
        for (int i = 0; i < 4; i++) {
            created.add(startedJob(NEVER));
        }
        // This node's own entry name, built from port 18080.
        String self = NetUtil.getIpPort(18080);
        List<Process> nodes = new ArrayList<>();
        ZkCli zk = new ZkCli("localhost:2181", 10000);
        try {
            // Starts two more scheduler processes from the same classpath on ports 18081 and
            // 18082, each logging to target/node-<port>.log.
            for (int port : new int[]{18081, 18082}) {
                nodes.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                        SlickJobApplication.class.getName(), "--server.port=" + port)
                        .redirectErrorStream(true).redirectOutput(new File("target/node-" + port + ".log")).start());
            }
            assertTrue(waitFor(60, () -> zk.getChildren(ZookeeperDistribute.SLICK_SERVER_NODE).size() == 3));
            // a change of the started jobs makes the leader allocate them all again
            post("/jobinfo/stop", "id", String.valueOf(created.get(1)));
            // The ids of all started jobs after the stop; the nodes' lists must cover exactly
            // these.
            List<Integer> started = jdbc.queryForList("SELECT id FROM schedule_job_info WHERE status = 0", Integer.class);
            // With two other nodes the leader keeps none and the other two split the jobs, for
            // example four jobs go 2 and 2.
            assertTrue(waitFor(20, () -> spreadEvenly(zk, self, started, 2)));

            Thread.sleep(4000);
            // Over 4 s the fast job fires about twice; no trigger_time may be logged twice, so
            // only one node fires it.
            assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM (SELECT trigger_time FROM schedule_job_log WHERE job_id = ? "
                    + "AND trigger_type = 'CRON' GROUP BY trigger_time HAVING COUNT(*) > 1) t", Integer.class, fastJob));
            assertTrue(logCount(fastJob, "CRON") > 0);

            // After one node is killed, the one remaining other node must hold every started job.
            nodes.get(0).destroyForcibly().waitFor();
            assertTrue(waitFor(40, () -> spreadEvenly(zk, self, started, 1)));
        } finally {
            nodes.forEach(Process::destroyForcibly);
            waitFor(30, () -> zk.getChildren(ZookeeperDistribute.SLICK_SERVER_NODE).size() == 1);
            zk.close();
            for (int jobId : created) {
                post("/jobinfo/remove", "id", String.valueOf(jobId));
            }
        }
    }

    /**
     * Checks that a lost election node is recreated, with this node leader again, and that a
     * repeated setup round does not add a second listener.
     */
    @Test
    void electionNodeComesBackAndListenersAreNotAdded(CapturedOutput output) throws Exception {
        assertTrue(waitFor(20, zookeeperDistribute::isLeader));
        String self = NetUtil.getIpPort(18080);
        String schedulePath = ZookeeperDistribute.SLICK_SCHEDULE_NODE + "/" + self;
        ZkCli zk = new ZkCli("localhost:2181", 10000);
        try {
            // the election node vanishes, as with an expired session; the next setup round makes a new one
            zk.delete(electionNode(zk, self));
            // The interrupt brings on the setup round that recreates the node.
            zookeeperDistribute.getMonitorThread().interrupt();
            assertTrue(waitFor(10, () -> electionNode(zk, self) != null && zookeeperDistribute.isLeader()));

            // another setup round subscribes again, yet a change of this node's list is signalled once
            zookeeperDistribute.getMonitorThread().interrupt();
            Thread.sleep(1500);
            // Counts the change messages so far; split with limit -1 gives one more piece than
            // there are messages.
            int signals = output.getOut().split("监控到调度数据变化", -1).length;
            // Rewriting this node's list with its own data fires one data change, so exactly one
            // more message must follow.
            zk.writeData(schedulePath, ZookeeperDistribute.getPathData(schedulePath));
            Thread.sleep(2000);
            assertEquals(signals + 1, output.getOut().split("监控到调度数据变化", -1).length);
        } finally {
            zk.close();
        }
    }

    /**
     * Finds the election child whose data is this node's ip:port, or returns null when none
     * matches.
     */
    private static String electionNode(ZkCli zk, String self) {
        for (String child : zk.getChildren(ZookeeperDistribute.SLICK_LEADER_NODE)) {
            if (self.equals(ZookeeperDistribute.getPathData(ZookeeperDistribute.SLICK_LEADER_NODE + "/" + child))) {
                return ZookeeperDistribute.SLICK_LEADER_NODE + "/" + child;
            }
        }
        return null;
    }

    /**
     * Every started job stands in exactly one list of the other nodes, the lists differ by one at most,
     * and the leader's own list is empty.
     */
    private static boolean spreadEvenly(ZkCli zk, String leader, List<Integer> started, int others) {
        Map<String, String> lists = new java.util.HashMap<>();
        for (String node : zk.getChildren(ZookeeperDistribute.SLICK_SCHEDULE_NODE)) {
            lists.put(node, ZookeeperDistribute.getPathData(ZookeeperDistribute.SLICK_SCHEDULE_NODE + "/" + node));
        }
        // There must be others + 1 lists, and the leader's must be exactly "[]"; removing it
        // leaves only the other nodes' lists.
        if (lists.size() != others + 1 || !"[]".equals(lists.remove(leader))) {
            return false;
        }
        List<Integer> all = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (String list : lists.values()) {
            List<Integer> ids = Utils.deSerializedToTaskList(list);
            all.addAll(ids);
            min = Math.min(min, ids.size());
            max = Math.max(max, ids.size());
        }
        // Equal size plus equal sets means no job is listed twice; with 4 jobs on 2 nodes, max -
        // min <= 1 allows only 2 and 2.
        return all.size() == started.size() && new HashSet<>(all).equals(new HashSet<>(started)) && max - min <= 1;
    }
}
