/*
 * Keeps an in-memory map from node name to assigned job ids and, only on the leader, spreads the
 * ids of normal-status jobs across the nodes registered in ZooKeeper, writing each changed node's
 * list back. A background thread does one full allocation, then holds the shared schedule lock and
 * waits on its condition for up to 100 seconds. A wake-up runs zkChange, which does an incremental
 * pass or a schedule reload by flag, and a timeout repeats the full allocation. Both passes go
 * through localAndZkDiff, which reconciles nodes, reassigns orphaned tasks and writes through
 * updateTask2Zk; only the full pass also rebalances.
 */
package com.gartenix.slickjob.core.schedule.distribute;

import com.gartenix.slickjob.common.JobCommon;
import com.gartenix.slickjob.core.ScheduleJob;
import com.gartenix.slickjob.core.domain.NodeTaskRecord;
import com.gartenix.slickjob.service.ScheduleJobInfoService;
import com.gartenix.slickjob.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduleDistribute implements Distribute {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperDistribute.class);

    /**
     * Static and keyed by node name; pollEntry below picks the least or most loaded node by
     * NodeTaskRecord's own order, its task count.
     */
    private static ConcurrentSkipListMap<String, NodeTaskRecord> TASK_RECORD_CACHE = new ConcurrentSkipListMap<>();

    @Autowired
    private ZookeeperDistribute zookeeper ;

    @Autowired
    private ScheduleJob scheduleJob;

    @Autowired
    private ScheduleJobInfoService scheduleJobInfoService;

    /**
     * Volatile so the false written by shutdown on another thread is seen by the loop.
     */
    private volatile boolean running = false;

    private Thread scheduleThread;

    @PostConstruct
    @Override
    public void start() {
        running = true;
        long start = System.currentTimeMillis();
        logger.info("开始启动scheduleThread...");
        scheduleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Runs before the lock is taken; if it throws, the outer catch ends the thread
                    // without entering the loop.
                    fullAllocationTasks();
                    // Held for the whole loop; awaitNanos releases it while waiting and takes it
                    // back before returning.
                    Distribute.scheduleLock.lock();
                    //条件等待
                    while (running) {
                        try {
                            //最长等待100秒
                            // A change flagged before this thread began waiting is handled at once.
                            long remain = zookeeper.getIsChildrenNodeChange() || zookeeper.getIsScheduleDataChange()
                                    ? 1L : scheduleCondition.awaitNanos(100 * 1000L * 1000L * 1000L);
                            // awaitNanos returns the time left, positive when woken before the 100
                            // s ran out and zero or less on timeout; the forced 1L also lands
                            // here.
                            if (remain > 0L) {
                                //被唤醒了
                                logger.info("被唤醒了");
                                ScheduleDistribute.this.zkChange();

                            } else {
                                // The timeout path repeats the full allocation as a periodic
                                // resync.
                                fullAllocationTasks();
                                //等待时间到了
                                logger.info("scheduleCondition 等待时间到了");
                            }
                        }
                        catch (Exception e) {
                            // 记录异常,由running决定是否继续
                            if (running) {
                                // After shutdown the interrupt makes awaitNanos throw; running is
                                // then false, so nothing is logged and the loop exits.
                                logger.error("scheduleThread error:", e);
                            }
                        }
                    }
                }catch (Exception e){
                    // 异常时结束线程
                    logger.error("scheduleThread exit:", e);
                }finally {
                    // If fullAllocationTasks() threw before lock(), there is no hold to release.
                    if (Distribute.scheduleLock.isHeldByCurrentThread()) {
                        Distribute.scheduleLock.unlock();
                    }
                }

            }
        },"scheduleThread");
        // start returns at once; allocation happens on the new thread.
        scheduleThread.start();
        logger.warn("结束启动scheduleThread任务,耗时:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Each flag is cleared only after its work completes, so if the work throws the flag stays set
     * and the next loop turn takes the 1L path and retries without waiting.
     */
    private void zkChange() {
        if (zookeeper.getIsChildrenNodeChange()) {
            logger.info("监控到子节点有变化，需进行同步");
            incrementAllocationTasks();
            zookeeper.setIsChildrenNodeChange(false);
        }
        if (zookeeper.getIsScheduleDataChange()) {
            logger.info("监控到任务发生变化查询数据库更新任务");
            scheduleJob.execSchedule();
            zookeeper.setIsScheduleDataChange(false);
        }
    }


    /**
     * Synchronised on this instance, like the full pass and localAndZkDiff, so allocation passes
     * never interleave.
     */
    private synchronized void incrementAllocationTasks() {
        // Only the leader writes the schedule lists.
        if (!zookeeper.isLeader()) {
            return;
        }
        // An empty cache means no baseline yet, so the full pass is needed instead.
        if (TASK_RECORD_CACHE.size() == 0) {
            fullAllocationTasks();
            return;
        }
        Set<String> recordUpdate = new HashSet<>();
        // false skips rebalancing: a new node gets work only from orphaned tasks here, or later
        // from the full pass.
        localAndZkDiff(recordUpdate,false);

    }


    /**
     * 本地和zk进行差异化判断,并将更新的节点记录到record中
     * @param recordUpdate
     * @param isDynamicBalance true 进行动态平衡
     */
    private synchronized void localAndZkDiff(Set<String> recordUpdate,boolean isDynamicBalance){

        // With more than one node the leader's own host is treated as removed, so its tasks are
        // handed to the others; e.g. nodes A (leader), B, C put A in reduceList and its tasks go
        // to B or C. A single node keeps its tasks.
        logger.info("本地和zk做差异处理");
        //TASK_RECORD_CACHE与所有节点做差异化对比
        List<String> zkNodes = zookeeper.getAllNodes();
        List<String> cacheNodes = getCacheNodes();
        //将增加的待分配节点添加到increaseList
        List<String> increaseList = Utils.diffList(zkNodes, cacheNodes);
        //将减少的节点取出添加到 reduceList
        List<String> reduceList = Utils.diffList(cacheNodes, zkNodes);
        //需要加载的过期任务
        List<NodeTaskRecord> reduceTaskRecord = new ArrayList<>();
        //将本地ip添加到reduceList中
        if (zkNodes.size() > 1 && !reduceList.contains(zookeeper.getHostIp())) {
            reduceList.add(zookeeper.getHostIp());
            increaseList.remove(zookeeper.getHostIp());
        }
        //将过期的从本地拿下
        logger.info("在本地内存中将少的节点拿下来"+reduceList.toString());
        for (String recordNode : reduceList) {
            NodeTaskRecord taskRecord = TASK_RECORD_CACHE.remove(recordNode);
            // Removed records with zero tasks are simply dropped.
            if (taskRecord != null && taskRecord.getTaskNum() != 0 ) {
                reduceTaskRecord.add(taskRecord);
            }

        }

        //将新的节点加入到本地
        logger.info("将新节点加入到本地内存"+increaseList.toString());
        for (String recordNode : increaseList) {
            // New nodes start empty and receive work only through later assignment or rebalancing.
            NodeTaskRecord newTaskRecord = new NodeTaskRecord(recordNode,0);
            TASK_RECORD_CACHE.put(recordNode,newTaskRecord);
        }

        logger.info("将减少节点的任务添加到本地内存" + reduceTaskRecord.toString());
        for (NodeTaskRecord taskRecord : reduceTaskRecord) {
            // Each orphaned task goes to the least loaded node, e.g. loads 0,2,3 get the next task
            // on the 0 node.
            // With no node left the tasks stay unassigned until the next full allocation.
            while (taskRecord.hasTask() && TASK_RECORD_CACHE.size() > 0) {
                // A null from removeLastTask is skipped, and the loop ends once hasTask reports
                // false.
                Integer id = taskRecord.removeLastTask();
                if(id != null){
                    recordUpdate.add(addTask2Cache(id).getKey());
                }

            }
        }
        if (isDynamicBalance) {
            dynamicBalance(recordUpdate);
        }

        //更新zk
        updateTask2Zk(recordUpdate);
        //leader的任务已交给其他节点, 清空自己的调度列表
        if (zkNodes.size() > 1 && !"[]".equals(zookeeper.getSelfNodeScheduleData())) {
            // The leader's record is no longer in the cache, so updateTask2Zk skipped it; its list
            // is emptied here directly.
            HashMap<String, String> selfTask = new HashMap<>();
            selfTask.put(zookeeper.getHostIp(), "[]");
            zookeeper.createNodeTask(selfTask);
        }
    }


    /**
     * 将任务添加到内存缓存中
     * @param id
     */
    private Map.Entry<String, NodeTaskRecord> addTask2Cache(Integer id) {
        // With an empty cache this throws.
        Map.Entry<String, NodeTaskRecord> minTaskRecordMap = pollEntry(false);
        // pollEntry took the entry out of the map, so the record is put back after its count
        // changes.
        NodeTaskRecord minTaskRecord = minTaskRecordMap.getValue();
        minTaskRecord.addTask(id);
        //更新本地缓存
        TASK_RECORD_CACHE.put(minTaskRecord.getNodeName(), minTaskRecord);
        return minTaskRecordMap;
    }


    /**
     * 检查有没有更新的节点,有检出更新到zk
     */
    private void updateTask2Zk(Set<String> recordUpdate) {
        logger.info("updateTask2Zk "+recordUpdate.toString());
        //查看需要更新zk的节点有哪些
        HashMap<String, String> nodeTaskMap = new HashMap<>();
        // Nodes marked as changed but already gone from the cache are skipped.
        for (String key : recordUpdate) {
            NodeTaskRecord taskRecord = TASK_RECORD_CACHE.get(key);
            if (taskRecord != null) {
                nodeTaskMap.put(key, taskRecord.serializedTaskList());
            }
        }
        zookeeper.createNodeTask(nodeTaskMap);
    }


    /**
     * 动平衡处理
     * @param recordUpdate
     */
    private synchronized void dynamicBalance(Set<String> recordUpdate) {
        logger.info("开始进行动平衡 "+TASK_RECORD_CACHE.toString());
        // Each turn moves one task from the most to the least loaded node; counts 5 and 1 become 4
        // and 2, then 3 and 3, and the loop stops.
        while (TASK_RECORD_CACHE.size() > 1) { //至少两个节点才进行平衡
            Map.Entry<String, NodeTaskRecord> minTaskRecordMap = pollEntry(false);
            NodeTaskRecord minTaskRecord = minTaskRecordMap.getValue();
            // The minimum is removed first, so the maximum comes from a different node even when
            // all counts are equal.
            Map.Entry<String, NodeTaskRecord> maxTaskRecordMap = pollEntry(true);
            NodeTaskRecord maxTaskRecord = maxTaskRecordMap.getValue();
            //差值大于1则分担
            if (maxTaskRecord.getTaskNum() - minTaskRecord.getTaskNum() > 1) {
                //取出最大的添加到最小
                minTaskRecord.addTask(maxTaskRecord.removeLastTask());
                recordUpdate.add(minTaskRecord.getNodeName());
                recordUpdate.add(maxTaskRecord.getNodeName());
            }
            // Both records are re-inserted.
            TASK_RECORD_CACHE.put(maxTaskRecord.getNodeName(), maxTaskRecord);
            TASK_RECORD_CACHE.put(minTaskRecord.getNodeName(), minTaskRecord);
            //如果差值在1以内则认为,动态平衡工作结束
            if (maxTaskRecord.getTaskNum() - minTaskRecord.getTaskNum() <= 1) {
                break;
            }
        }
        logger.info("动平衡完成 "+TASK_RECORD_CACHE.toString());
    }




    /**
     * 取出任务最少(mostLoaded为true时最多)的节点
     */
    private static Map.Entry<String, NodeTaskRecord> pollEntry(boolean mostLoaded) {
        // Collections.min and max keep the first extreme element in key order, so ties go to the
        // lowest node name.
        Map.Entry<String, NodeTaskRecord> entry = mostLoaded
                ? Collections.max(TASK_RECORD_CACHE.entrySet(), Map.Entry.comparingByValue())
                : Collections.min(TASK_RECORD_CACHE.entrySet(), Map.Entry.comparingByValue());
        // The caller owns the entry until it re-inserts the record with put.
        TASK_RECORD_CACHE.remove(entry.getKey());
        return entry;
    }

    /**
     * 全量同步,比较耗时
     */
    public synchronized void fullAllocationTasks() {
        // Only the leader writes the schedule lists.
        if (!zookeeper.isLeader()) {
            logger.info("非leader节点, 不进行任务分配");
            return;
        }

        logger.info("开始进行全量同步");
        //TASK_RECORD_CACHE与所有节点做差异化对比
        List<String> zkNodes = zookeeper.getAllNodes();
        List<String> cacheNodes = getCacheNodes();
        //将增加的待分配节点添加到increaseList
        List<String> increaseList = Utils.diffList(zkNodes, cacheNodes);
        if (increaseList != null) {
            for (String addNode : increaseList) {
                if (TASK_RECORD_CACHE.get(addNode) == null) {
                    TASK_RECORD_CACHE.put(addNode, new NodeTaskRecord(addNode, 0));
                }
            }
        }

        //将删除的节点取出添加到 reduceList
        List<String> reduceList = Utils.diffList(cacheNodes, zkNodes);
        if (increaseList != null) {
            for (String reduceNode : reduceList) {
                if (TASK_RECORD_CACHE.get(reduceNode) != null) {
                    TASK_RECORD_CACHE.remove(reduceNode);
                }
            }
        }
        //内存中无节点, 不处理
        if (TASK_RECORD_CACHE.size() == 0) {
            logger.warn("TASK_RECORD_CACHE is empty");
            return;
        }
        Set<String> recordUpdate = new HashSet<>();
        // Ids still present in this list after the loop below are the ones not yet held by any
        // node.
        LinkedList<Integer> idList = scheduleJobInfoService.findAllIdsByStatus(JobCommon.JOB_STATUS_NORMAL);
        //zk中的node在缓存的node中查不到,则不处理
        //缓存中的node信息,在zk对应node数据有变化,则进行更新
        //先删除已经不需要处理的任务,在增加新的任务,避免正好数量相等,导致新任务没能处理
        for (Map.Entry<String, NodeTaskRecord> task_record : TASK_RECORD_CACHE.entrySet()) {
            ConcurrentSkipListSet<Integer> taskList = task_record.getValue().getTaskList();
            Iterator<Integer> iter = taskList.iterator();
            while (iter.hasNext()) {
                Integer id = iter.next();
                // id is an Integer, so remove(Object) is chosen and the value, not an index, is
                // removed. E.g. node {1,2}, ids [2,3]: 1 leaves the node, 2 is matched and
                // dropped, 3 remains to assign.
                if (idList.contains(id)) {
                    idList.remove(id);
                } else {
                    // Removing during iteration is allowed because a concurrent skip-list set's
                    // iterator is weakly consistent.
                    task_record.getValue().removeTaskByJobId(id);
                    recordUpdate.add(task_record.getValue().getNodeName());
                }
            }
        }

        //剩余id需要定点分配到某个节点
        for (Integer id : idList) {
            // Each leftover id goes to the least loaded node at that moment.
            recordUpdate.add(addTask2Cache(id).getKey());
        }
        //差异化比较本地内存与zk中的数据
        //将数据比例不一样,或者node数据不一样的情况,进行更新
        Map<String, String> NodesDataMap = zookeeper.getAllNodesData();
        for (Map.Entry<String, NodeTaskRecord> task_record : TASK_RECORD_CACHE.entrySet()) {
            ConcurrentSkipListSet<Integer> taskList = task_record.getValue().getTaskList();
            String zkData = NodesDataMap.get(task_record.getKey());
            if (zkData != null) {
                ArrayList<Integer> zkTaskList = Utils.deSerializedToTaskList(zkData);
                // Mutual containsAll compares contents and ignores order, so stored [1,2] against
                // cached {2,1} causes no write.
                if (zkTaskList == null && taskList == null || (zkTaskList != null && taskList != null && taskList.containsAll(zkTaskList) && zkTaskList.containsAll(taskList))) {
                    continue;
                }
                recordUpdate.add(task_record.getKey());
            } else {
                // A node with no stored data is written only if it now holds tasks.
                if (taskList != null && taskList.size() > 0) {
                    recordUpdate.add(task_record.getKey());
                }
            }
        }

        // Node reconciliation and rebalancing run last, on the updated assignments.
        localAndZkDiff(recordUpdate,true);
    }


    public static int getTotalTaskNum() {
        return TASK_RECORD_CACHE.values().stream().mapToInt(input -> input.getTaskNum()).sum();
    }


    /**
     * Linear scan; returns the first node holding the id, or null if it is unassigned.
     */
    public static String getNodeForTaskId(Integer taskId) {
        for (Map.Entry<String, NodeTaskRecord> task_record : TASK_RECORD_CACHE.entrySet()) {
            if (task_record.getValue().getTaskList().contains(taskId)) {
                return task_record.getKey();
            }
        }
        return null;
    }

    public static List<String> getCacheNodes() {
        // A copy, so later changes to the cache do not alter the lists being diffed.
        return new ArrayList<String>(TASK_RECORD_CACHE.keySet());
    }

    @PreDestroy
    @Override
    public void shutdown() {
        this.running = false;
        // The interrupt wakes awaitNanos at once instead of waiting out the 100 seconds.
        scheduleThread.interrupt();
    }
}
