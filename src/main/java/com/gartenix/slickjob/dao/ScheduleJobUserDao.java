/*
 * MyBatis mapper for users: paging with a count, lookup by username, create, update and delete.
 */
package com.gartenix.slickjob.dao;

import com.gartenix.slickjob.pojo.ScheduleJobUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScheduleJobUserDao {

    List<ScheduleJobUser> userList(int start, int length, String username, int role);

    int userListCount(String username, int role);

    ScheduleJobUser loadByUserName(String username);

    int createUser(ScheduleJobUser user);

    int updateUser(ScheduleJobUser user);

    int deleteUser(int id);

}
