/*
 * MyBatis mapper for trigger log rows. TriggerTask saves a row first and then updates it.
 */
package com.gartenix.slickjob.dao;

import com.gartenix.slickjob.pojo.ScheduleJobLog;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScheduleJobLogDao {

    long save(ScheduleJobLog log);

    ScheduleJobLog load(long id);

    int update(ScheduleJobLog log);

    int delete(int jobId);

}
