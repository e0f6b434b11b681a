/*
 * MyBatis mapper for job records. TriggerTask reads a single job with getById. The other methods
 * cover paging with a count that takes the same filters, writes and deletes, lookup by app, and
 * queries that select jobs or ids by status.
 */
package com.gartenix.slickjob.dao;

import com.gartenix.slickjob.pojo.ScheduleJobInfo;

import java.util.LinkedList;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScheduleJobInfoDao {

    List<ScheduleJobInfo> pageList(int offset, int pagesize, String jobGroup, int triggerStatus, String jobDesc,
                                   String executorHandler, String author);

    int pageListCount(int offset, int pagesize, String jobGroup, int triggerStatus, String jobDesc,
                      String executorHandler, String author);

    int save(ScheduleJobInfo info);

    ScheduleJobInfo getById(Integer id);

    int update(ScheduleJobInfo info);

    int delete(Integer id);

    int deleteByAppId(Integer appId);

    List<ScheduleJobInfo> getJobsByGroup(Integer appId);

    List<ScheduleJobInfo> findByIdsAndStatus(Integer status, List<Integer> ids);

    LinkedList<Integer> findAllIdsByStatus(Integer status);

}
