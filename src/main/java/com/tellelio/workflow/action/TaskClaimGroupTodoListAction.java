/*
 * Lists the active tasks that a candidate group can claim in one process definition, one page at a
 * time, and appends them to lists that already sit in the context data map. The configuration
 * holds only the names of data map entries, so execute first resolves each name, then builds a
 * task query sorted in the requested direction. It fetches one page with process variables
 * included. For each task it writes a task row and, when an instance list is configured, a row for
 * its process instance. Any failure is rethrown as an ActionException that names the process and
 * group.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.page.Page;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;

/**
 * 获取用户组的待签收任务、实例Action.
 * 
 * action的参数配置格式：groupId, pageNo, pageSize, processName, orderType, taskListName, instanceListName
 * 含义：
 * groupId:指定获取待签收任务的用户组
 * pageNo:分页参数-页号
 * pageSize:分页参数-页面大小
 * processName:指定业务流程名称
 * orderType:排序类型
 * taskListName:指定包含待签收任务列表的上下文列表变量名
 * instanceListName:指定包含待签收任务对应的流程实例列表的上下文列表变量名
 */
public class TaskClaimGroupTodoListAction extends AbstractWorkflowAction
{

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException
	{
		DataMap dataMap = (DataMap) context.getDataMap();

		// These are declared outside the try so the catch message can report whatever values were
		// read before a failure; they stay null if it happens earlier.
		String pName = null;
		String gid = null;
		try
		{
			// Each value read from confMap is the name of a data map entry, not the value itself;
			// the real values are looked up in the context data map below.
			String groupId = confMap.getElementValue("groupId");
			String pageNo = confMap.getElementValue("pageNo");
			String pageSize = confMap.getElementValue("pageSize");
			String processName = confMap.getElementValue("processName");
			String orderType = confMap.getElementValue("orderType");

			String taskListName = confMap.getElementValue("taskListName");
			String instanceListName = confMap.getElementValue("instanceListName");

			// A non-numeric page number or page size throws NumberFormatException here, which the
			// catch turns into an ActionException.
			int pNo = Integer.parseInt(dataMap.getElementValue(pageNo));
			int pSize = Integer.parseInt(dataMap.getElementValue(pageSize));

			pName = dataMap.getElementValue(processName);
			gid = dataMap.getElementValue(groupId);

			TaskQuery query = null;
			Page page = new Page(pNo, pSize);

			// Only the exact, case-sensitive string "DESC" selects descending order; null, "desc"
			// or anything else gives ascending. Either way tasks sort by id first and then by
			// creation time.
			if (null != orderType && orderType.equals("DESC"))
			{
				query = getTaskService().createTaskQuery().processDefinitionKey(pName).taskCandidateGroup(gid).active().orderByTaskId().desc().orderByTaskCreateTime().desc();
			}
			else
			{
				query = getTaskService().createTaskQuery().processDefinitionKey(pName).taskCandidateGroup(gid).active().orderByTaskId().asc().orderByTaskCreateTime().asc();
			}

			if (null != query)
			{
				// listPage takes an offset of the first row and a maximum row count; the offset
				// passed is page.getFirst() minus one. includeProcessVariables loads the variables
				// with the tasks, so getProcessVariables below is filled.
				List<Task> list = query.includeProcessVariables().listPage(page.getFirst() - 1, page.getPageSize());

				// Both lists must already be present in the data map as DataList entries under the
				// configured names; rows are appended to them.
				DataList instanceList = (DataList) dataMap.get(instanceListName);
				DataList taskList = (DataList) dataMap.get(taskListName);

				for (Task task : list)
				{
					// Instance rows are built only when an instance list name is configured; the
					// query looks up the active instance that owns this task.
					if (StringUtil.hasText(instanceListName))
					{
						String processInstanceId = task.getProcessInstanceId();
						ProcessInstance processInstance = getRuntimeService().createProcessInstanceQuery().processInstanceId(processInstanceId).active().singleResult();
						String businessKey = processInstance.getBusinessKey();
						// A task whose instance has no business key is dropped completely, since
						// continue also skips its task row. While instance rows are built, each
						// row appended here therefore has exactly one matching task row added in
						// the same pass.
						if (businessKey == null)
						{
							continue;
						}
						DataMap instanceMap = instanceList.createSubDataMap();
						instanceMap.put("processInstanceId", processInstance.getId());
						instanceMap.put("businessKey", businessKey);
						instanceMap.put("processDefinitionId", processInstance.getProcessDefinitionId());
						instanceList.add(instanceMap);
					}

					DataMap taskMap = taskList.createSubDataMap();
					taskMap.put("id", task.getId());
					taskMap.put("name", task.getName());
					taskMap.put("owner", task.getOwner());
					taskMap.put("assignee", task.getAssignee());
					// The format gives a 14-digit string with no separators.
					taskMap.put("createTime", DateUtil.formatDate(task.getCreateTime(), "yyyyMMddHHmmss"));
					taskMap.put("executionId", task.getExecutionId());
					taskMap.put("processInstanceId", task.getProcessInstanceId());
					taskMap.put("processDefinitionId", task.getProcessDefinitionId());
					taskMap.put("taskDefinitionKey", task.getTaskDefinitionKey());

					// Each variable becomes its own single-entry map whose value is its toString
					// form, with null kept as null. The whole list is stored as one JSON string
					// under "variables", and the key is left unset when the task has no variables.
					Map<String, Object> varMap = task.getProcessVariables();
					if (null != varMap)
					{
						DataList varList = new DataList();
						Iterator<Map.Entry<String, Object>> iterator = varMap.entrySet().iterator();
						while (iterator.hasNext())
						{
							DataMap vMap = new DataMap();
							Map.Entry<String, Object> entry = iterator.next();
							vMap.put(entry.getKey(), null == entry.getValue() ? null : entry.getValue().toString());
							varList.add(vMap);
						}
						if (varList.size() > 0)
						{
							taskMap.put("variables", varList.toJSON());
						}
					}
					taskList.add(taskMap);

				}
			}
			return 0;
		}
		catch (Exception e)
		{
			throw new ActionException("获取用户的待签收任务失败:{processName=" + pName + ", groupId=" + gid + "}", e);
		}
	}

}
