/*
 * Runs the actions end to end on the leave process. It deploys the definition and seeds one shared
 * DataMap with empty lists and paging values. It then runs the actions in order: each reads field
 * names from a config string, and later steps reuse ids that earlier steps wrote. Two instances
 * are started, and a manager task is claimed and approved. HR's queue and the running instances
 * are listed, and the definition's XML, image and traced image are saved under target. Finally the
 * HR task is completed and the finished instances are listed.
 */
package com.tellelio.workflow.example;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.data.DataStream;
import com.tellelio.workflow.action.AbstractWorkflowAction;
import com.tellelio.workflow.action.ProcessDefinitionFindByIdAction;
import com.tellelio.workflow.action.ProcessInstanceFinishedListAction;
import com.tellelio.workflow.action.ProcessInstanceRunningListAction;
import com.tellelio.workflow.action.ProcessInstanceStartAction;
import com.tellelio.workflow.action.ResourceLoadAction;
import com.tellelio.workflow.action.ResourceLoadWithTraceAction;
import com.tellelio.workflow.action.TaskAssigneeTodoListAction;
import com.tellelio.workflow.action.TaskClaimAction;
import com.tellelio.workflow.action.TaskClaimGroupTodoListAction;
import com.tellelio.workflow.action.TaskClaimTodoListAction;
import com.tellelio.workflow.action.TaskCompleteAction;
import com.tellelio.workflow.action.TaskTraceProcessAction;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngines;

/**
 * 示例：按业务逻辑框架的方式，在请假流程上依次执行各工作流Action
 */
public class WorkflowExample {

	/**
	 * Shared paging config in which each pair maps an action's config key to the DataMap field
	 * holding its value; the trailing "; " lets more pairs be joined directly after it.
	 */
	private static final String PAGE = "pageNo=pageNo; pageSize=pageSize; processName=processName; ";

	/**
	 * Static and shared by every run call, so values written by one action stay visible to the
	 * next.
	 */
	private static DataMap dataMap = new DataMap();
	private static BlogicContext context = new BlogicContext("leaveExample", dataMap);

	public static void main(String[] args) throws Exception {
		ProcessEngines.getDefaultProcessEngine().getRepositoryService().createDeployment()
				.addClasspathResource("leave.bpmn20.xml").deploy();

		// Lists are created up front because later steps read rows back from the DataList named in
		// the config, for example groupTasks.
		for (String listName : new String[] {"groupTasks", "groupInstances", "myTasks", "hrTasks", "hrInstances",
				"runningInstances", "runningTasks", "finishedInstances", "trace"}) {
			dataMap.put(listName, new DataList());
		}
		dataMap.setElementValue("processName", "leave");
		dataMap.setElementValue("pageNo", "1");
		dataMap.setElementValue("pageSize", "10");

		// Ends in "processInstanceId=" so each call appends the name of the field that receives
		// the new instance id.
		String start = "processName=processName; userId=userId; businessId=businessId; processInstanceId=";
		dataMap.setElementValue("userId", "alice");
		dataMap.setElementValue("businessId", "LEAVE-001");
		run(new ProcessInstanceStartAction(), start + "firstInstanceId");
		dataMap.setElementValue("userId", "bob");
		dataMap.setElementValue("businessId", "LEAVE-002");
		run(new ProcessInstanceStartAction(), start + "secondInstanceId");

		dataMap.setElementValue("groupId", "manager");
		run(new TaskClaimGroupTodoListAction(), PAGE + "groupId=groupId; taskListName=groupTasks; instanceListName=groupInstances");

		// The first group task decides which instance the rest of the run works on; its task id
		// and instance id are copied into fields for later configs.
		DataMap task = ((DataList) dataMap.get("groupTasks")).get(0);
		dataMap.setElementValue("taskId", task.getElementValue("id"));
		dataMap.setElementValue("instanceId", task.getElementValue("processInstanceId"));
		dataMap.setElementValue("userId", "carol");
		run(new TaskClaimAction(), "taskId=taskId; userId=userId");
		run(new TaskAssigneeTodoListAction(), PAGE + "userId=userId; taskListName=myTasks");

		dataMap.setElementValue("approved", "true");
		dataMap.setElementValue("comment", "agreed");
		// Several variables go in one value, separated by commas, and each pair names the variable
		// and the DataMap field holding its value.
		run(new TaskCompleteAction(), "taskId=taskId; variables=approved=approved, comment=comment");

		dataMap.setElementValue("userId", "hr");
		// After approval the instance waits at an HR task that user hr may claim.
		run(new TaskClaimTodoListAction(), PAGE + "userId=userId; taskListName=hrTasks; instanceListName=hrInstances");
		run(new ProcessInstanceRunningListAction(), PAGE + "instanceListName=runningInstances; taskListName=runningTasks");

		// idType=instance resolves the definition from the instance id and writes its id, name,
		// version and resource names into the named fields, which the next steps read.
		run(new ProcessDefinitionFindByIdAction(), "processId=instanceId; idType=instance; id=definitionId; name=definitionName; "
				+ "version=definitionVersion; resourceName=resourceName; diagramResourceName=diagramResourceName");
		// resourceStreamName names the DataMap field that receives a DataStream handle; save then
		// takes the stream itself out of the temp map.
		run(new ResourceLoadAction(), "idType=definition; processId=definitionId; resourceType=xml; resourceStreamName=xmlStream");
		save("xmlStream", "leave.bpmn20.xml");
		run(new ResourceLoadAction(), "idType=instance; processId=instanceId; resourceType=image; resourceStreamName=imageStream");
		save("imageStream", "leave.png");
		run(new ResourceLoadWithTraceAction(), "processId=instanceId; resourceStreamName=traceStream");
		save("traceStream", "leave-trace.png");
		run(new TaskTraceProcessAction(), "processId=instanceId; listName=trace");

		// Uses the first HR task from the earlier listing; it is claimed by hr because userId now
		// holds hr.
		dataMap.setElementValue("taskId", ((DataList) dataMap.get("hrTasks")).get(0).getElementValue("id"));
		run(new TaskClaimAction(), "taskId=taskId; userId=userId");
		// comment still holds "agreed" from the manager step, and approved is not sent again.
		run(new TaskCompleteAction(), "taskId=taskId; variables=comment=comment");
		run(new ProcessInstanceFinishedListAction(), PAGE + "finishedListName=finishedInstances");
	}

	/**
	 * 以"键=字段; 键=字段"形式的配置执行Action，并打印其写入上下文的数据
	 */
	private static void run(AbstractWorkflowAction action, String conf) throws Exception {
		// Each piece is split on its first "=" only, so "variables=approved=approved,
		// comment=comment" keeps everything after the key; every piece must contain "=", which is
		// why PAGE is always followed by more pairs.
		DataMap confMap = new DataMap();
		for (String entry : conf.split(";")) {
			String[] pair = entry.trim().split("=", 2);
			confMap.setElementValue(pair[0], pair[1]);
		}
		// Snapshot of each value's text before the call, so that only entries the action added or
		// changed get printed; every value must be non-null here.
		Map<String, String> before = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			before.put(entry.getKey(), entry.getValue().toString());
		}
		action.execute(context, confMap);

		// confMap prints in HashMap order, not in config order.
		System.out.println(action.getClass().getSimpleName() + " " + confMap);
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			String value = entry.getValue().toString();
			// Lists filled in place also print, because their toString text differs after the
			// call.
			if (!value.equals(before.get(entry.getKey()))) {
				System.out.println("  " + entry.getKey() + " = " + value);
			}
		}
	}

	private static void save(String streamName, String fileName) throws Exception {
		// The field holds only the DataStream handle; the stream is removed from the temp map so
		// the context keeps no reference to it once it is closed.
		DataStream dataStream = (DataStream) dataMap.get(streamName);
		File file = new File("target", fileName);
		// Creates the target directory if it is missing, so that Files.copy has a place to write.
		file.getParentFile().mkdirs();
		InputStream in = (InputStream) context.getTempMap().remove(dataStream.getContextTempKey());
		try {
			// REPLACE_EXISTING lets repeated runs overwrite the earlier output.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		System.out.println("  " + dataStream.getName() + " -> " + file + " (" + file.length() + " bytes)");
	}

}
