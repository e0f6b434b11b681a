/*
 * Keeps the fixed Chinese user-facing texts in one place as constants: login page labels, login
 * validation and result messages, generic dialog and button captions, and user-management labels
 * and messages. Nothing here is computed; any text change shows up everywhere the constant is
 * used.
 */
package com.gartenix.slickjob.common;

public class ReturnCommon {

    /**
     * The first four constants are the login page's labels: the button, "remember password", and
     * the two input placeholders.
     */
    public static final String LOGIN_BTN = "登录";
    public static final String LOGIN_REMEMBER_ME = "记住密码";
    public static final String LOGIN_USERNAME_PLACEHOLDER = "请输入登录账号";
    public static final String LOGIN_PASSWORD_PLACEHOLDER = "请输入登录密码";
    // 登录参数验证
    public static final String LOGIN_USERNAME_EMPTY = "请输入登录账号";
    /**
     * The message for an account shorter than 4 characters; LOGIN_PASSWORD_LT_4 is the matching
     * one for the password.
     */
    public static final String LOGIN_USERNAME_LT_4 = "登录账号不应低于4位";
    public static final String LOGIN_PASSWORD_EMPTY = "请输入登录密码";
    public static final String LOGIN_PASSWORD_LT_4 = "登录密码不应低于4位";
    // 登录结果
    public static final String LOGIN_SUCCESS = "登录成功";
    public static final String LOGIN_FAIL = "登录失败";
    /**
     * LOGIN_PARAM_EMPTY covers a blank account or password; LOGIN_PARAM_UNVALID covers a wrong
     * pair, and its text does not say which of the two was wrong.
     */
    public static final String LOGIN_PARAM_EMPTY = "账号或密码为空";
    public static final String LOGIN_PARAM_UNVALID = "账号或密码错误";

    /**
     * Generic captions and outcomes shared by dialogs, tables and buttons, such as tips, OK, save,
     * search, success/failure, add/update results, edit, delete and copy.
     */
    public static final String SYSTEM_TIPS = "系统提示";
    public static final String SYSTEM_OK = "确定";
    public static final String SYSTEM_CLOSE = "关闭";
    public static final String SYSTEM_SAVE = "保存";
    public static final String SYSTEM_CANCEL = "取消";
    public static final String SYSTEM_SEARCH = "搜索";
    public static final String SYSTEM_STATUS = "状态";
    public static final String SYSTEM_OPT = "操作";
    public static final String SYSTEM_PLEASE_INPUT = "请输入";
    public static final String SYSTEM_PLEASE_CHOOSE = "请选择";
    public static final String SYSTEM_SUCCESS = "成功";
    public static final String SYSTEM_FAIL = "失败";
    public static final String SYSTEM_ADD_SUC = "新增成功";
    public static final String SYSTEM_ADD_FAIL = "新增失败";
    public static final String SYSTEM_UPDATE_SUC = "更新成功";
    public static final String SYSTEM_UPDATE_FAIL = "更新失败";
    public static final String SYSTEM_ALL = "全部";
    public static final String SYSTEM_API_ERROR = "接口异常";
    public static final String SYSTEM_SHOW = "查看";
    public static final String SYSTEM_EMPTY = "无";
    public static final String SYSTEM_OPT_SUC = "操作成功";
    public static final String SYSTEM_OPT_FAIL = "操作失败";
    public static final String SYSTEM_OPT_EDIT = "编辑";
    public static final String SYSTEM_OPT_DEL = "删除";
    public static final String SYSTEM_OPT_COPY = "复制";
    public static final String SYSTEM_UNVALID = "非法";
    public static final String SYSTEM_NOT_FOUND = "不存在";
    public static final String SYSTEM_NAV = "导航";
    public static final String SYSTEM_DIGITS = "整数";
    public static final String SYSTEM_LENGH_LIMIT = "长度限制";
    public static final String SYSTEM_PERMISSION_LIMIT = "权限拦截";
    public static final String SYSTEM_WELCOME = "欢迎";

    /**
     * Labels and messages for user management; USER_ROLE_ADMIN and USER_ROLE_NORMAL name the two
     * roles.
     */
    public static final String USER_MANAGE = "用户管理";
    public static final String USER_USERNAME = "账号";
    public static final String USER_PASSWORD = "密码";
    public static final String USER_ROLE = "角色";
    public static final String USER_ROLE_ADMIN = "管理员";
    public static final String USER_ROLE_NORMAL = "普通用户";
    public static final String USER_PERMISSION = "权限";
    public static final String USER_ADD = "新增用户";
    public static final String USER_UPDATE = "更新用户";
    public static final String USER_USERNAME_REPEAT = "账号重复";
    /**
     * The message stating the account rule: it must start with a lowercase letter and contain only
     * lowercase letters and digits.
     */
    public static final String USER_USERNAME_VALID = "限制以小写字母开头，由小写字母、数字组成";
    /**
     * The placeholder for editing a user, telling the operator that leaving the password empty
     * keeps the current password.
     */
    public static final String USER_PASSWORD_UPDATE_PLACEHOLDER = "请输入新密码，为空则不更新密码";
    /**
     * The message for blocking changes to the account that is currently logged in.
     */
    public static final String USER_UPDATE_LOGINUSER_LIMIT = "禁止操作当前登录账号";

}
