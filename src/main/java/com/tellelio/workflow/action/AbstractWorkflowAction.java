/*
 * Base class for workflow actions run by the logic framework: a subclass implements execute
 * against a BlogicContext and a DataMap configuration, and reaches Activiti through the default
 * process engine, which each service getter fetches anew. It also supplies the separator for
 * configuration values that hold several fields, and a helper that turns a running instance's BPMN
 * model into one record per flow node with id, name, active flag and diagram bounds.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * 工作流Action基类
 */
public abstract class AbstractWorkflowAction {

	/**
	 * The context supplies the data and the temp map, and confMap maps configuration keys to
	 * DataMap field names; failures surface as BaseException.
	 */
	public abstract int execute(BlogicContext context, DataMap confMap) throws BaseException;

	protected RepositoryService getRepositoryService() {
		return ProcessEngines.getDefaultProcessEngine().getRepositoryService();
	}

	protected RuntimeService getRuntimeService() {
		return ProcessEngines.getDefaultProcessEngine().getRuntimeService();
	}

	protected TaskService getTaskService() {
		return ProcessEngines.getDefaultProcessEngine().getTaskService();
	}

	protected HistoryService getHistoryService() {
		return ProcessEngines.getDefaultProcessEngine().getHistoryService();
	}

	protected IdentityService getIdentityService() {
		return ProcessEngines.getDefaultProcessEngine().getIdentityService();
	}

	/**
	 * 配置中多个字段之间的分隔符
	 */
	protected String getFieldSeperatorRegex() {
		// A single comma separates the fields in one configuration value, for example
		// "approved=approved, comment=comment".
		return ",";
	}

	/**
	 * 流程实例的各节点：activity为节点的id、name及是否当前活动，position为节点的位置及大小
	 */
	protected List<Map<String, Object>> traceProcess(String processInstanceId) {
		// The instance must still be running: the runtime query finds only live instances and
		// returns null for any other id.
		ProcessInstance processInstance = getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processInstance.getProcessDefinitionId());
		List<String> activeActivityIds = getRuntimeService().getActiveActivityIds(processInstanceId);

		List<Map<String, Object>> activityInfos = new ArrayList<Map<String, Object>>();
		// Only FlowNode elements (events, tasks, gateways) are walked, so sequence flows get no
		// entry.
		for (FlowNode node : bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class)) {
			Map<String, Object> activity = new HashMap<String, Object>();
			activity.put("id", node.getId());
			activity.put("name", node.getName());
			// True when the engine currently waits at this node, for example deptApprove right
			// after the process starts.
			activity.put("active", activeActivityIds.contains(node.getId()));

			// Bounds come from the model's diagram information, giving the box of this node's
			// shape.
			GraphicInfo graphicInfo = bpmnModel.getGraphicInfo(node.getId());
			Map<String, Object> position = new HashMap<String, Object>();
			position.put("x", graphicInfo.getX());
			position.put("y", graphicInfo.getY());
			position.put("width", graphicInfo.getWidth());
			position.put("height", graphicInfo.getHeight());

			// Each entry nests two maps under "activity" and "position", which callers can read
			// back as JSON objects.
			Map<String, Object> activityInfo = new HashMap<String, Object>();
			activityInfo.put("activity", activity);
			activityInfo.put("position", position);
			activityInfos.add(activityInfo);
		}
		return activityInfos;
	}

}
