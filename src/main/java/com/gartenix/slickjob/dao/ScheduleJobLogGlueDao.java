/*
 * MyBatis mapper that deletes glue history rows by job id.
 */
package com.gartenix.slickjob.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScheduleJobLogGlueDao {

    int deleteByJobId(int jobId);

}
