/*
 * Keeps this service instance registered in ZooKeeper and runs a leader election among all
 * instances sharing the same tree. After injection, a background thread repeats a round every 90
 * seconds. Each round ensures the persistent parent nodes exist, creates this host's ephemeral
 * schedule and server nodes plus a sequential node under the leader node, tries to win the
 * election, and subscribes to its own schedule node. The lowest sequential node wins and then
 * watches the leader children and callback nodes, while every other instance watches only the node
 * just before its own. Changes reach a scheduler through two flags and the shared
 * Distribute.scheduleLock and scheduleCondition. zkCli, ownPath and isLeader are static so the
 * static helpers can use them, which means start must run before any other method.
 */
package com.gartenix.slickjob.core.schedule.distribute;

import com.gartenix.slickjob.core.schedule.thread.TriggerCallbackThread;
import com.gartenix.slickjob.core.zookeeper.ZkCli;
import com.gartenix.slickjob.util.NetUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ZookeeperDistribute implements Distribute {
    private static final Logger logger = LoggerFactory.getLogger(ZookeeperDistribute.class);

    // 单例zk实例
    private static ZkCli zkCli;
    // 服务地址
    @Value("${zookeeper.server}")
    private String zkServer;
    // 超时时间
    @Value("${zookeeper.timeout}")
    private int zkTimeout;
    // 服务端口号
    @Value("${server.port}")
    private int port;

    // 当前节点zk 路径
    private static volatile String ownPath;
    // 是否是集群leader
    private static volatile boolean isLeader = false;
    // 监听线程
    private Thread monitorThread;
    // 是否在运行
    private volatile boolean running = false;
    // 子节点变化标志位
    private volatile boolean isChildrenNodeChange = false;
    // 调度任务变化标志位
    private volatile boolean isScheduleDataChange = false;
    // 当前节点ip
    private String hostIp;
    // 各监听只创建一次, 重复订阅同一实例不会叠加
    private IZkDataListener scheduleDataListener;
    /**
     * Used only by followers: when the watched predecessor node is deleted, this listener re-runs
     * the election.
     */
    private IZkDataListener preNodeListener;
    /**
     * This listener and callBackNodeListener are subscribed only after this instance wins the
     * election.
     */
    private IZkChildListener leaderNodeListener;
    private IZkChildListener callBackNodeListener;

    // zk分隔符
    public static final String ZOOKEEPER_SEPARATOR = "/";
    // 根节点
    public static final String SLICK_ROOT_NODE = ZOOKEEPER_SEPARATOR + "slick-platform";
    // 任务调度节点
    public static final String SLICK_SCHEDULE_NODE = SLICK_ROOT_NODE + "/schedule";
    // 服务节点
    public static final String SLICK_SERVER_NODE = SLICK_ROOT_NODE + "/server";
    // leader节点
    public static final String SLICK_LEADER_NODE = SLICK_ROOT_NODE + "/leader";
    // leader下子节点
    public static final String LEADER_CHILD_FORMAT = SLICK_LEADER_NODE + "/{0}";
    // 调度注册节点
    public static final String SLICK_EXECUTOR_REGISTER = SLICK_ROOT_NODE + "/register";
    // 调度回调节点
    public static final String SLICK_EXECUTOR_CALLBACK = SLICK_ROOT_NODE + "/callback";

    /**
     * Reads the static flag, so the value is shared by every instance in the JVM. leaderAction
     * refreshes it each round and whenever a watched predecessor is deleted.
     */
    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    /**
     * The listeners and signalChildrenNodeChange set this flag to true under scheduleLock; nothing
     * in this class sets it back to false, so that is left to callers of the setter.
     */
    public boolean getIsChildrenNodeChange() {
        return isChildrenNodeChange;
    }

    public void setIsChildrenNodeChange(boolean isChildrenNodeChange) {
        this.isChildrenNodeChange = isChildrenNodeChange;
    }

    public boolean getIsScheduleDataChange() {
        return isScheduleDataChange;
    }

    public void setIsScheduleDataChange(boolean isScheduleDataChange) {
        this.isScheduleDataChange = isScheduleDataChange;
    }

    @Override
    @PostConstruct
    public void start() {
        zkCli = new ZkCli(zkServer, zkTimeout);
        hostIp = NetUtil.getIpPort(port);
        running = true;
        long start = System.currentTimeMillis();
        logger.info("开始启动zk" + Thread.currentThread());
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every error is caught so the thread survives a failed round, and the next round
                // re-creates lost nodes and repeats the election, for example after a session
                // expiry.
                while (running) {
                    try {
                        startZkService();
                    } catch (Throwable e) {
                        logger.error("start zk service:", e);
                    }
                    try {
                        // shutdown interrupts this sleep; the exception is swallowed and the loop
                        // then sees running set to false and exits.
                        Thread.sleep(90 * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }, "leaderAction");
        monitorThread.start();
        logger.warn("结束启动zk任务," + "耗时:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * The order matters: the ephemeral nodes need their persistent parents, the election needs
     * ownPath, and the subscription needs this host's schedule node to exist.
     */
    private void startZkService() {
        tryCreatePersistentNode();
        tryCreateEphemeralNode();
        // leader选举任务
        leaderAction();
        // 注册监听任务
        subscribeDataChanges();
    }

    /**
     * 连接zk,创建永久节点
     */
    private void tryCreatePersistentNode() {
        // 调度任务节点
        if (!zkCli.exists(SLICK_SCHEDULE_NODE)) {
            // The true argument creates missing parents as well, so the root node is created along
            // with the first child.
            zkCli.createPersistent(SLICK_SCHEDULE_NODE, true);
            logger.info("schedule永久节点");
        }
        // 服务实例
        if (!zkCli.exists(SLICK_SERVER_NODE)) {
            logger.info("server永久节点");
            zkCli.createPersistent(SLICK_SERVER_NODE, true);
        }
        // leader创建
        if (!zkCli.exists(SLICK_LEADER_NODE)) {
            zkCli.createPersistent(SLICK_LEADER_NODE, true);
            logger.info("leader永久节点");
        }
        // 服务注册节点
        if (!zkCli.exists(SLICK_EXECUTOR_REGISTER)) {
            zkCli.createPersistent(SLICK_EXECUTOR_REGISTER, true);
            logger.info("leader永久节点");
        }
        // 回调节点
        if (!zkCli.exists(SLICK_EXECUTOR_CALLBACK)) {
            zkCli.createPersistent(SLICK_EXECUTOR_CALLBACK, true);
            logger.info("leader永久节点");
        }
    }

    private void tryCreateEphemeralNode() {
        // Each instance owns one child named by hostIp under the schedule node; its data is the
        // schedule assigned to it.
        String taskPath = SLICK_SCHEDULE_NODE + ZOOKEEPER_SEPARATOR + hostIp;
        if (!zkCli.exists(taskPath)) {
            // The initial data is the text of an empty ArrayList, which is "[]".
            zkCli.createEphemeral(taskPath, new ArrayList<String>().toString());
            logger.info("创建服务临时节点:" + taskPath);
        }
        String hostPath = SLICK_SERVER_NODE + ZOOKEEPER_SEPARATOR + hostIp;
        if (!zkCli.exists(hostPath)) {
            zkCli.createEphemeral(hostPath, hostIp);
            logger.info("创建服务临时节点:" + hostPath);
        }
        // ownPath is static and is only created while empty or gone. A sequential node is
        // therefore made once per JVM, unless tryCompetitionLeader clears ownPath or the node
        // vanished with an expired session; then the next round creates a fresh node.
        if (StringUtils.isEmpty(ownPath) || !zkCli.exists(ownPath)) {
            // Returns the created path, which ZooKeeper names with a sequence suffix.
            // tryCompetitionLeader relies on this being the full path, comparing it with the
            // leader node plus a child name.
            ownPath = zkCli.createEphemeralSequential(SLICK_LEADER_NODE + ZOOKEEPER_SEPARATOR, hostIp);
            logger.info("创建leader节点下临时节点:");
            logger.info("ownPath:" + ownPath);
        }
    }

    /**
     * Writes each entry's value to the schedule child named by its key; a null or empty map does
     * nothing. A missing child is created as ephemeral in this instance's session, so it
     * disappears when this instance's session ends, even if the key names another host.
     */
    public void createNodeTask(HashMap<String, String> nodeTaskMap) {
        if(nodeTaskMap == null || nodeTaskMap.size() == 0){
            return ;
        }
        for(Map.Entry<String, String> entry : nodeTaskMap.entrySet()){
            String taskPath = SLICK_SCHEDULE_NODE + ZOOKEEPER_SEPARATOR + entry.getKey();
            if (!zkCli.exists(taskPath)) {
                zkCli.createEphemeral(taskPath, entry.getValue());
                logger.info("创建服务调度节点:" + taskPath);
            }else{
                // Overwriting an existing child fires data-change listeners on it, such as the
                // owning host's scheduleDataListener, which wakes that host's scheduler.
                zkCli.writeData(taskPath,entry.getValue());
                logger.info("更新服务调度节点任务成功:" + taskPath);
            }
        }
    }

    /**
     * 监听本节点调度数据的变化
     */
    private void subscribeDataChanges() {
        logger.info("准备监控数据节点变化。。。。");
        String taskPath = SLICK_SCHEDULE_NODE + ZOOKEEPER_SEPARATOR + hostIp;
        // If the node is missing, subscription is skipped for this round; the next round creates
        // the node and tries again.
        if (!zkCli.exists(taskPath)) {
            logger.warn("数据节点不存在，监控失败。。。。");
            return;
        }
        if (scheduleDataListener == null) scheduleDataListener = new IZkDataListener() {
            // 节点数据变化
            @Override
            public void handleDataChange(String dataPath, Object data) throws Exception {
                try {
                    logger.warn("监控到调度数据变化, 需要进行分配任务。。。");
                    // The flag is set and the condition signalled while holding scheduleLock, so a
                    // thread waiting on scheduleCondition wakes up and finds the flag already set.
                    Distribute.scheduleLock.lock();
                    setIsScheduleDataChange(true);
                    Distribute.scheduleCondition.signal();
                } catch (Throwable e) {
                    logger.error("handleChildChange parentPath:" + dataPath, e);
                } finally {
                    Distribute.scheduleLock.unlock();
                }
            }

            // 数据项被删除
            @Override
            public void handleDataDeleted(String dataPath) throws Exception {
                logger.warn("任务调度节点被删除", dataPath);
            }
        };
        zkCli.subscribeDataChanges(taskPath, scheduleDataListener);
    }

    /**
     * leader 选举事务
     */
    private void leaderAction() {
        boolean leader = tryCompetitionLeader();
        // True only when leadership changes from false to true. For example, an instance that was
        // already leader and stays leader sends no signal, and losing leadership only clears the
        // flag.
        boolean becomeLeader = leader && !isLeader;
        setLeader(leader);
        // 新当选的leader需要重新分配任务
        if (becomeLeader) {
            signalChildrenNodeChange();
        }
    }

    /**
     * 标记子节点变化并唤醒调度线程
     */
    private void signalChildrenNodeChange() {
        // Also used by the leader's child listener, so both a fresh win and any change in
        // membership end in the same wake-up of the scheduler.
        try {
            Distribute.scheduleLock.lock();
            setIsChildrenNodeChange(true);
            Distribute.scheduleCondition.signal();
        } finally {
            Distribute.scheduleLock.unlock();
        }
    }

    /**
     * 计算子节点地址
     *
     * @param childId zk自动创建的路径
     * @return 完整路径
     */
    private static String getLeaderChildPath(String childId) {
        // MessageFormat replaces {0} with the child name; for example, child "0000000003" becomes
        // "/slick-platform/leader/0000000003".
        return MessageFormat.format(LEADER_CHILD_FORMAT, childId);
    }

    /**
     * 获取当前leader选举
     *
     * @return 是否选举成功
     */
    private boolean tryCompetitionLeader() {
        // There are three outcomes. If this node has the smallest sequence, the instance becomes
        // leader and subscribes its listeners. If it is larger, it watches its predecessor and is
        // not leader. If it is smaller than every listed child, its node is no longer present, so
        // ownPath is cleared. Exceptions are logged and give false.
        try {
            if (StringUtils.isEmpty(ownPath)) {
                logger.error("没有创建ownPath, 请查看....");
                return false;
            }
            // 获取leader子节点数据
            List<String> children = zkCli.getChildren(SLICK_LEADER_NODE);
            // ZooKeeper sequence suffixes are zero-padded to a fixed width, so string order
            // matches creation order and children.get(0) is the oldest surviving node.
            Collections.sort(children);
            logger.info("当前节前为：" + ZkCli.getSeqForEphemeralSequential(ownPath) + "全部节点：" + children.toString());
            if (CollectionUtils.isEmpty(children)) {
                logger.error("当前leader节点无子节点....");
                return false;
            }
            if (ownPath == null) {
                return false;
            }
            String smallLeastNode = getLeaderChildPath(children.get(0));
            if (StringUtils.equals(smallLeastNode, ownPath)) {
                logger.info("self " + hostIp + " 成为leader, 开始监控其他节点变化");
                // 监控子节点变化（新增或删除子节点）
                listenLeaderNodeChange();
                listenCallBackNodeChange();
                return true;
            } else if (ownPath.compareTo(smallLeastNode) >= 0) {
                listenPreNodeChange(children);
            } else {
                logger.warn("hostIp:" + hostIp + " 若当前值比最小值还小,清空ownPath");
                // Clearing ownPath makes the next tryCreateEphemeralNode create a new sequential
                // node, which joins the queue at the end.
                ownPath = null;
                return false;
            }
        } catch (Exception e) {
            logger.error("becomeLeader error:", e);
        }
        return false;
    }

    /**
     * 监控当前节点的前一个节点变化
     */
    private void listenPreNodeChange(List<String> children) {
        // index is this node's position in the sorted children: -1 when it is absent, and 0 when
        // it is first, in which case there is no predecessor to watch.
        String seq = ZkCli.getSeqForEphemeralSequential(ownPath);
        int index = children.indexOf(seq);
        // 索引位置大于0，代表存在前一个节点
        if (index > 0) {
            logger.info(seq + "监控前一个节点：" + getLeaderChildPath(children.get(index - 1)));
            if (preNodeListener == null) preNodeListener = new IZkDataListener() {
                @Override
                public void handleDataChange(String dataPath, Object data) throws Exception {
                    try {
                        logger.info("handleChildChange", data.toString());
                    } catch (Throwable e) {
                        logger.error("handleChildChange parentPath:" + dataPath, e);
                    }
                }

                // 数据被删除，需要进行leaderAction
                @Override
                public void handleDataDeleted(String dataPath) throws Exception {
                    logger.warn("上一个节点被删除", dataPath);
                    // This runs on the ZooKeeper event thread. If this node is now the smallest,
                    // it becomes leader and signals the scheduler; otherwise it starts watching
                    // its new predecessor.
                    leaderAction();
                }
            };
            // Watching only the immediate predecessor means each deletion wakes a single follower
            // instead of every instance.
            zkCli.subscribeDataChanges(getLeaderChildPath(children.get(index - 1)), preNodeListener);
        } else {
            logger.warn("ownPath 所在索引位置为" + index);
        }
    }

    /**
     * 监控leader子节点变化
     */
    private void listenLeaderNodeChange() {
        if (leaderNodeListener == null) leaderNodeListener = new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                try {
                    // Any node joining or leaving under the leader node makes the leader
                    // redistribute tasks.
                    signalChildrenNodeChange();
                } catch (Throwable e) {
                    logger.error("handleChildChange parentPath:" + parentPath, e);
                }

            }
        };
        zkCli.subscribeChildChanges(SLICK_LEADER_NODE, leaderNodeListener);
    }

    /**
     * 监听回调信息
     */
    private void listenCallBackNodeChange() {
        if (callBackNodeListener == null) callBackNodeListener = new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                try {
                    // The drain runs under scheduleLock, so it does not overlap other code that
                    // holds that lock.
                    Distribute.scheduleLock.lock();
                    Map<String, String> childrenData = getAllChildrenData(SLICK_EXECUTOR_CALLBACK);
                    for(Map.Entry<String, String> entry : childrenData.entrySet()){
                        // Each callback's data is handed to TriggerCallbackThread before its node
                        // is deleted. Each deletion fires this listener again, and that run finds
                        // only the nodes still left.
                        TriggerCallbackThread.pushCallBack(entry.getValue());
                        zkCli.delete(SLICK_EXECUTOR_CALLBACK + ZOOKEEPER_SEPARATOR + entry.getKey());
                    }
                } catch (Throwable e) {
                    logger.error("handleChildChange parentPath:" + parentPath, e);
                } finally {
                    Distribute.scheduleLock.unlock();
                }
            }
        };
        zkCli.subscribeChildChanges(SLICK_EXECUTOR_CALLBACK, callBackNodeListener);
    }

    /**
     * Lists the children of the server node, one for each instance whose session is still alive.
     */
    public List<String> getAllNodes() {
        return zkCli.getChildren(SLICK_SERVER_NODE);
    }

    public Map<String, String> getAllNodesData() {
        return getAllChildrenData(SLICK_SCHEDULE_NODE);
    }

    /**
     * 获取path下所有子节点的数据
     */
    public Map<String, String> getAllChildrenData(String path) {
        // Maps each child name to its data as a string. A value is null when getPathData reads no
        // bytes, and a null listing gives an empty map.
        Map<String, String> res = new HashMap<>();
        // 获取path 路径下的所有子节点
        List<String> scheduleNodes = zkCli.getChildren(path);
        if (scheduleNodes == null) {
            return res;
        }
        for (String node : scheduleNodes) {
            String data = getPathData(path + "/" + node);
            res.put(node, data);
        }
        return res;
    }

    /**
     * 获取本节点对应的调度数据
     */
    public String getSelfNodeScheduleData() {
        // This host's assigned schedule; it starts as "[]" until a leader writes it through
        // createNodeTask.
        String path = SLICK_SCHEDULE_NODE + ZOOKEEPER_SEPARATOR + hostIp;
        return getPathData(path);
    }

    /*
     * 获取path 路径下的数据
     */
    public static String getPathData(String path) {
        byte[] data = zkCli.readData(path, true);
        if (data == null) {
            return null;
        }
        // Decodes with the platform default charset.
        return new String(data);
    }

    /**
     * 获取注册地址
     */
    public static String getRegisterAddress(String group) {
        // 每个执行器注册为 register/<group>/<ip:port> 子节点
        List<String> children;
        try {
            // Each executor of a group is a child of register/<group>. A missing group node or an
            // empty child list gives null; otherwise the child names are joined with commas, so
            // children a and b give "a,b".
            children = zkCli.getChildren(SLICK_EXECUTOR_REGISTER + ZOOKEEPER_SEPARATOR + group);
        } catch (ZkNoNodeException e) {
            return null;
        }
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        return String.join(",", children);
    }

    @PreDestroy
    @Override
    public void shutdown() {
        // running is cleared before the interrupt so the woken loop exits instead of starting
        // another round. A round already in progress runs to its end first.
        running = false;
        monitorThread.interrupt();
        // 关闭会话, 临时节点随之删除, 其他节点即可接手本节点的任务
        zkCli.close();
    }

    public String getZkServer() {
        return zkServer;
    }

    public int getZkTimeout() {
        return zkTimeout;
    }

    public int getPort() {
        return port;
    }

    public Thread getMonitorThread() {
        return monitorThread;
    }

    public boolean isRunning() {
        return running;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setZkServer(String zkServer) {
        this.zkServer = zkServer;
    }

    public void setZkTimeout(int zkTimeout) {
        this.zkTimeout = zkTimeout;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMonitorThread(Thread monitorThread) {
        this.monitorThread = monitorThread;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares configuration, the host, the thread and the instance flags. Listeners and the
        // static zkCli, ownPath and isLeader are not compared.
        if (o == this) return true;
        if (!(o instanceof ZookeeperDistribute)) return false;
        final ZookeeperDistribute other = (ZookeeperDistribute) o;
        if (!other.canEqual(this)) return false;
        if (this.getZkTimeout() != other.getZkTimeout()) return false;
        if (this.getPort() != other.getPort()) return false;
        if (this.isRunning() != other.isRunning()) return false;
        if (this.getIsChildrenNodeChange() != other.getIsChildrenNodeChange()) return false;
        if (this.getIsScheduleDataChange() != other.getIsScheduleDataChange()) return false;
        final Object this$zkServer = this.getZkServer();
        final Object other$zkServer = other.getZkServer();
        if (this$zkServer == null ? other$zkServer != null : !this$zkServer.equals(other$zkServer)) return false;
        final Object this$monitorThread = this.getMonitorThread();
        final Object other$monitorThread = other.getMonitorThread();
        if (this$monitorThread == null ? other$monitorThread != null : !this$monitorThread.equals(other$monitorThread))
            return false;
        final Object this$hostIp = this.getHostIp();
        final Object other$hostIp = other.getHostIp();
        if (this$hostIp == null ? other$hostIp != null : !this$hostIp.equals(other$hostIp)) return false;
        return true;
    }

    /**
     * A subclass can override this to refuse equality with plain instances, which keeps equals
     * symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ZookeeperDistribute;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: true adds 79, false adds 97 and null adds 43, each step
        // multiplied by 59.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getZkTimeout();
        result = result * PRIME + this.getPort();
        result = result * PRIME + (this.isRunning() ? 79 : 97);
        result = result * PRIME + (this.getIsChildrenNodeChange() ? 79 : 97);
        result = result * PRIME + (this.getIsScheduleDataChange() ? 79 : 97);
        final Object $zkServer = this.getZkServer();
        result = result * PRIME + ($zkServer == null ? 43 : $zkServer.hashCode());
        final Object $monitorThread = this.getMonitorThread();
        result = result * PRIME + ($monitorThread == null ? 43 : $monitorThread.hashCode());
        final Object $hostIp = this.getHostIp();
        result = result * PRIME + ($hostIp == null ? 43 : $hostIp.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Static state such as ownPath and isLeader is left out of the text.
        return "ZookeeperDistribute(zkServer=" + this.getZkServer() + ", zkTimeout=" + this.getZkTimeout() + ", port=" + this.getPort() + ", monitorThread=" + this.getMonitorThread() + ", running=" + this.isRunning() + ", isChildrenNodeChange=" + this.getIsChildrenNodeChange() + ", isScheduleDataChange=" + this.getIsScheduleDataChange() + ", hostIp=" + this.getHostIp() + ")";
    }
}
