/*
 * Keeps one node's set of integer task ids in sorted order together with a running count, taskNum.
 * The add and remove methods change that count only when the set really changes. compareTo orders
 * records by the count, so sorting a collection of records puts the least-loaded node first. The
 * list can be saved as the set's text and rebuilt through the string constructor.
 */
package com.gartenix.slickjob.core.domain;

import com.gartenix.slickjob.util.Utils;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListSet;

@Getter
@EqualsAndHashCode
@ToString
public class NodeTaskRecord implements Comparable<NodeTaskRecord> {

    private ConcurrentSkipListSet<Integer> taskList;
    @Setter
    private int taskNum = 0;
    @Setter
    private String nodeName;

    public ConcurrentSkipListSet<Integer> getTaskList() {
        return this.taskList;
    }

    public void setTaskList(ConcurrentSkipListSet<Integer> taskList) {
        this.taskList = taskList;
    }


    public NodeTaskRecord(String nodeName, int taskNum) {
        this.nodeName = nodeName;
        this.taskNum = taskNum;
        this.taskList = new ConcurrentSkipListSet<>();
    }


    /**
     * The set is parsed first so its size can seed taskNum.
     */
    public NodeTaskRecord(String nodeName, String taskStr) {
        this.deSerializedToTaskList(taskStr);

        this.nodeName = nodeName;

        this.taskNum = this.taskList.size();
    }


    public synchronized boolean hasTask() {
        if (this.taskList.size() > 0) {
            return true;
        }
        return false;
    }

    public synchronized void addTask(Integer taskId) {
        // Duplicate ids are ignored and leave the count unchanged.
        if (this.taskList.add(taskId)) {
            this.taskNum++;
        }
    }


    public synchronized Integer removeTaskByJobId(int id) {
        if (this.taskList.size() <= 0) {
            return null;
        }

        if (this.taskList.remove(id)) {
            this.taskNum--;
            return id;
        } else return null;
    }


    public synchronized Integer removeLastTask() {

        // last() throws on an empty set, hence the size check; it returns the largest id because
        // the set keeps natural order.
        if (this.taskList.size() <= 0) {
            return null;
        }

        Integer res = this.taskList.last();

        if (res != null && this.taskList.remove(res)) {
            this.taskNum--;
            return res;
        } else {
            return null;
        }

    }

    @Override
    public synchronized int compareTo(NodeTaskRecord v) {
        return this.taskNum - v.taskNum;
    }

    /**
     * Uses the set's toString; for example, ids 3 and 7 give "[3, 7]".
     */
    public String serializedTaskList() {
        return this.taskList.toString();
    }

    /**
     * Does not update taskNum; a null parse result leaves an empty set.
     */
    public void deSerializedToTaskList(String str) {
        ArrayList<Integer> list = Utils.deSerializedToTaskList(str);
        if (list == null) {
            this.taskList = new ConcurrentSkipListSet<>();
        } else {
            // the set is still unset when called from the constructor
            if (this.taskList == null) {
                this.taskList = new ConcurrentSkipListSet<>();
            }
            this.taskList.clear();
            this.taskList.addAll(list);
        }
    }
}
