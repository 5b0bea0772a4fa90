/*
 * Lists one page of active tasks assigned to a user within a process definition key. It appends a
 * row per task to one DataList and, when configured, a row for each task's process instance to
 * another. Process variables are loaded with the tasks in the same query and flattened to a JSON
 * string on each task row. When instanceListName has text, a task whose instance has no business
 * key is skipped for both lists, so a page can add fewer rows than the page size; without that
 * setting every task is added.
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
 * 查询用户待办列表
 */
public class TaskAssigneeTodoListAction extends AbstractWorkflowAction {

	public int execute(BlogicContext context, DataMap confMap)
	throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String pName = null;
		String uId = null;
		try {
			
			String userId     = confMap.getElementValue("userId");
			String pageNo       = confMap.getElementValue("pageNo");
			String pageSize     = confMap.getElementValue("pageSize");
			String processName  = confMap.getElementValue("processName");
			String orderType    = confMap.getElementValue("orderType");
			String taskListName = confMap.getElementValue("taskListName");
			String instanceListName = confMap.getElementValue("instanceListName");
			
			int pNo = Integer.parseInt(dataMap.getElementValue(pageNo));
			int pSize = Integer.parseInt(dataMap.getElementValue(pageSize));
			
			pName = dataMap.getElementValue(processName);
			uId = dataMap.getElementValue(userId);
			TaskQuery query = null;
	        Page page = new Page(pNo, pSize);
	        if (null != orderType && orderType.equals("DESC")){
		        // Sorting is by task id, then create time, both descending only for the exact
		        // value "DESC"; the second order applies only among equal task ids.
		        query = getTaskService().createTaskQuery().processDefinitionKey(pName).taskAssignee(uId).
						active().orderByTaskId().desc().orderByTaskCreateTime().desc();
	        } else {
		        query = getTaskService().createTaskQuery().processDefinitionKey(pName).taskAssignee(uId).
						active().orderByTaskId().asc().orderByTaskCreateTime().asc();
	        }
        	 
        	if (null != query){
	        	// includeProcessVariables is applied before listPage so each returned Task carries
	        	// its variables; the offset is page.getFirst() minus one.
	        	List<Task> list = query.includeProcessVariables().listPage(page.getFirst()-1, page.getPageSize());
	        	
	        	DataList instanceList = (DataList) dataMap.get(instanceListName);
	        	DataList taskList = (DataList) dataMap.get(taskListName);
	        	
        		for (Task task : list) {
					if (StringUtil.hasText(instanceListName)) {
						// This runs one extra runtime query per task.
						String processInstanceId = task.getProcessInstanceId();
						
						ProcessInstance processInstance = getRuntimeService()
							.createProcessInstanceQuery().processInstanceId(processInstanceId).active()
							.singleResult();
			        	
			        	String businessKey = processInstance.getBusinessKey();
			        	// The continue also skips the task row below, so when instanceListName is
			        	// set, task rows and instance rows are added in pairs and stay aligned by
			        	// position.
			        	if (businessKey == null)
			        		continue;
			        	
		        	    // Two tasks of the same instance each add their own instance row, so
		        	    // instanceList can hold duplicates.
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
        			// createTime becomes a 14-digit year-to-second string.
        			taskMap.put("createTime", DateUtil.formatDate(task.getCreateTime(), "yyyyMMddHHmmss"));
        			taskMap.put("executionId", task.getExecutionId());
        			taskMap.put("processInstanceId", task.getProcessInstanceId());
        			taskMap.put("processDefinitionId", task.getProcessDefinitionId());
        			taskMap.put("taskDefinitionKey", task.getTaskDefinitionKey());
        			
        			Map<String, Object> varMap = task.getProcessVariables();
        			if (null != varMap) {
        			    DataList varList = new DataList();
	    				Iterator<Map.Entry<String, Object>> iterator = varMap.entrySet().iterator();
	    				while (iterator.hasNext()) {
	    					DataMap vMap = new DataMap();
	    					Map.Entry<String, Object> entry = iterator.next();
	    					// Each variable becomes a one-entry DataMap holding the value's
	    					// toString(), so a count of 5 becomes {count:"5"}; a null value stays
	    					// null.
	    					vMap.put(entry.getKey(), null == entry.getValue() ? null : entry.getValue().toString());
	    					varList.add(vMap);
	    				}
	    				// With no variables, the row gets no "variables" key.
	    				if (varList.size() > 0)
	    				    taskMap.put("variables", varList.toJSON());
        			}
        			
        			taskList.add(taskMap);
        		}
        	}
	        
		} catch (Exception e) {	
			throw new ActionException("获取用户的待办任务失败:{processName="+pName+", userId="+uId+"}", e);
		}
		return 0;
	}
	
}
