package com.gartenix.slickjob.service;

import com.gartenix.slickjob.pojo.ScheduleJobUser;

import java.util.List;

public interface ScheduleJobUserService {

	/**
	 * 分页查询
	 * @param start 每页起始位置
	 * @param length 每页的记录条数
	 * @param username 用户名
	 * @param role 角色
	 * @return 查询结果集
	 */
	public List<ScheduleJobUser> userList(int start, int length, String username, int role);

	/**
	 * 符合条件的用户数量
	 * @param username 用户名
	 * @param role 角色
	 * @return 查询数量
	 */
	public int userListCount(String username, int role);

	/**
	 * 创建用户
	 * @param scheduleJobUser
	 * @return
	 */
	public int createUser(ScheduleJobUser scheduleJobUser);

	/**
	 * 更新用户
	 * @param scheduleJobUser
	 */
	public void updateUser(ScheduleJobUser scheduleJobUser);

	/**
	 * 删除用户
	 * @param id
	 */
	public void deleteUser(int id);

	/**
	 * 更新用户密码
	 * @param username
	 * @param password
	 */
	public void updatePwd(String username, String password);
}
