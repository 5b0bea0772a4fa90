/*
 * Claims a task for a user through the task service, reading both ids from data-map elements named
 * in confMap. Activiti refuses a claim on a missing task or on one already claimed by another
 * user. Such failures are rethrown as ActionException with both ids.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

public class TaskClaimAction extends AbstractWorkflowAction {
	
	public int execute(BlogicContext context, DataMap confMap)
	throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String tid = null;
		String uid = null;
		try {
			
			String taskId       = confMap.getElementValue("taskId");
			String userId       = confMap.getElementValue("userId");
			
			tid = dataMap.getElementValue(taskId);
			uid = dataMap.getElementValue(userId);
			
			// claim sets uid as the task's assignee.
			getTaskService().claim(tid, uid);

			Trace.logDebug("ACTION", "claim process of {taskId={}, userId={}}", 
					new Object[]{tid, uid});

		} catch (Exception e) {
			throw new ActionException("工作流任务会签失败:{taskId=" + tid + ", userId=" + uid + "}", e);
		}
		return 0;
	}
	
}
