/*
 * Publishes executor state to ZooKeeper through a ZkCli connection opened by the two-argument
 * constructor. Callbacks are stored as JSON in ephemeral sequential nodes under
 * /slick-platform/callback. Registrations are stored as ephemeral nodes at
 * /slick-platform/register/<key>/<value>, each holding the JSON of its RegistryParam. Because the
 * nodes are ephemeral, ZooKeeper drops them when the client session ends. registryRemove deletes
 * them sooner and prunes the key's parent once it is empty.
 */
package com.gartenix.slickjob.core.Interaction.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.AdminInteraction;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.core.domain.RegistryParam;
import com.gartenix.slickjob.core.executor.enums.RegistryConfig;
import com.gartenix.slickjob.core.zookeeper.ZkCli;
import com.gartenix.slickjob.util.GsonTool;

import java.util.List;

import org.I0Itec.zkclient.exception.ZkException;
import org.apache.zookeeper.KeeperException;

public class AdminZk implements AdminInteraction {
	private ZkCli zkCli;

	/**
	 * Leaves zkCli null; only the other constructor opens a connection.
	 */
	public AdminZk() {}

	public AdminZk(String zkServer, int zkTimeout) {
		zkCli = new ZkCli(zkServer, zkTimeout);

	}

	@Override
	public ReturnT<String> callback(List<HandleCallbackParam> callbackParamList) {

		// A null or empty list is reported as success and writes nothing.
		if (callbackParamList == null || callbackParamList.size() == 0) {
			return new ReturnT<String>(ReturnT.SUCCESS_CODE, "callback param is null");
		}

		String callBackPath = "/slick-platform/callback";

		// The parent flag makes ZkClient build any missing ancestors, so the first callback also
		// creates /slick-platform.
		if (!this.zkCli.exists(callBackPath)) {
			try {
				this.zkCli.createPersistent(callBackPath, true);
			} catch (Exception e) {
				return new ReturnT<String>(ReturnT.FAIL_CODE,
						"create zookeeper path error" + e.getMessage());
			}

		}

		String path = null;
		try {

			// The trailing slash makes ZooKeeper name each child with its own increasing sequence
			// number, so batches never overwrite each other; the whole list goes into one node.
			path = this.zkCli.createEphemeralSequential(callBackPath + "/",
					GsonTool.toJson(callbackParamList));

		} catch (Exception e) {
			if (path != null) {
				this.zkCli.delete(path);
			}
			return new ReturnT<String>(ReturnT.FAIL_CODE,
					"create zookeeper path error" + e.getMessage());
		}

		return new ReturnT<String>(ReturnT.SUCCESS_CODE, "callback success");
	}

	@Override
	public ReturnT<String> registry(RegistryParam registryParam) {
		// Only EXECUTOR registrations with a non-empty key and value pass; the empty then-branch
		// just lets valid input fall through.
		if (registryParam.getRegistryGroup().equals(RegistryConfig.RegistType.EXECUTOR.name())
				&& registryParam.getRegistryKey() != null && !registryParam.getRegistryKey().isEmpty()
				&& registryParam.getRegistryValue() != null && !registryParam.getRegistryValue().isEmpty()) {
		} else {
			return new ReturnT<String>(ReturnT.FAIL_CODE, "registry param is error");
		}

		// Example: key "demo" and value "node-1" give /slick-platform/register/demo/node-1.
		String registerRootPath = "/slick-platform/register/" + registryParam.getRegistryKey();

		if (!this.zkCli.exists(registerRootPath)) {
			this.zkCli.createPersistent(registerRootPath, true);
		}

		String registerPath = registerRootPath + "/" + registryParam.getRegistryValue();

		String value = GsonTool.toJson(registryParam);

		// An existing node is left as it is, so a repeat registration returns success without
		// rewriting its JSON data.
		if (!this.zkCli.exists(registerPath)) {
			try {
				// 创建自己的注册节点
				this.zkCli.createEphemeral(registerPath, value);
			} catch (Exception e) {

				return new ReturnT<String>(ReturnT.FAIL_CODE, "registry error" + e.getMessage());

			}
		}

		return new ReturnT<String>(ReturnT.SUCCESS_CODE, "registry success");
	}

	@Override
	public ReturnT<String> registryRemove(RegistryParam registryParam) {
		if (registryParam.getRegistryGroup().equals(RegistryConfig.RegistType.EXECUTOR.name())
				&& registryParam.getRegistryKey() != null && !registryParam.getRegistryKey().isEmpty()
				&& registryParam.getRegistryValue() != null && !registryParam.getRegistryValue().isEmpty()) {
		} else {
			return new ReturnT<String>(ReturnT.FAIL_CODE, "registry param is error");
		}

		String registerRootPath = "/slick-platform/register/" + registryParam.getRegistryKey();

		String registerPath = registerRootPath + "/" + registryParam.getRegistryValue();

		// Removing an absent entry is not an error; the parent check below still runs.
		if (this.zkCli.exists(registerPath)) {
			this.zkCli.delete(registerPath);
		}

		// The key's parent is dropped once its last entry is gone. The delete is not recursive, so
		// ZooKeeper keeps the parent when another executor has registered under it meanwhile.
		List<String> children = this.zkCli.getChildren(registerRootPath);
		if (children == null || children.size() == 0) {
			try {
				this.zkCli.delete(registerRootPath);
			} catch (ZkException e) {
				// 期间有新的注册节点时保留父节点, 其他错误照常抛出
				if (!(e.getCause() instanceof KeeperException.NotEmptyException)) {
					throw e;
				}
			}
		}

		return new ReturnT<String>(ReturnT.SUCCESS_CODE, "registry remove success");
	}
}
