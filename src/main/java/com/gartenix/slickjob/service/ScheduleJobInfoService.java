package com.gartenix.slickjob.service;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.pojo.ScheduleJobInfo;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Description: 任务信息接口
 **/
@Service
public interface ScheduleJobInfoService {

    /**
     * Callers must not rely on an empty list here: the implementation returns null for a null or
     * empty id list.
     */
    List<ScheduleJobInfo> findByIdsAndStatus(List<Integer> availableJob, Integer status);

    LinkedList<Integer> findAllIdsByStatus(Integer status);

    /**
     * pageNo counts from 1. The implementation derives the row offset as (pageNo - 1) * pageSize.
     */
    ReturnT pageList(int pageNo, int pageSize, String jobGroup, int triggerStatus, String jobDesc,
                     String executorHandler, String author);

    /**
     * 添加任务
     *
     * @param jobInfo
     * @return
     */
    ReturnT<String> add(ScheduleJobInfo jobInfo);

    /**
     * 任务修改
     *
     * @param jobInfo
     * @return
     */
    ReturnT<String> update(ScheduleJobInfo jobInfo);

    /**
     * 删除定时任务
     *
     * @param id
     * @return
     */
    ReturnT<String> remove(int id);

    /**
     * 开始定时任务
     *
     * @param id
     * @return
     */
    ReturnT<String> start(int id);

    /**
     * 停止定时任务
     *
     * @param id
     * @return
     */
    ReturnT<String> stop(int id);
}
