package com.gartenix.slickjob.service;

import com.gartenix.slickjob.dao.ScheduleJobLogDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobLogService {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleJobLogService.class);
    @Autowired
    private ScheduleJobLogDao scheduleJobLogDao;
}
