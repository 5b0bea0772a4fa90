/*
 * Starts a new process instance by definition key with a business key, records the given user as
 * the authenticated user, and writes the new instance id back into the data map. Process variables
 * are passed as an empty map. The finally block clears the authenticated user whether the start
 * succeeds or fails.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.runtime.ProcessInstance;

/**
 * 启动工作流
 */
public class ProcessInstanceStartAction extends AbstractWorkflowAction {
	
	public int execute(BlogicContext context, DataMap confMap)
	throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String pName = null;
		String uid = null;
		String bid = null;
		String pid = null;
		Map<String, Object> variables = null;
		try {
			
			String processName  = confMap.getElementValue("processName");
			String userId       = confMap.getElementValue("userId");
			String businessId   = confMap.getElementValue("businessId");
			String processInstanceId    = confMap.getElementValue("processInstanceId");
			
			pName = dataMap.getElementValue(processName);
			uid = dataMap.getElementValue(userId);
			bid = dataMap.getElementValue(businessId);
			
			variables = new HashMap<String, Object>();
			
			// Activiti keeps the authenticated user per thread and records it as the start user of
			// the instance, so it must be set before startProcessInstanceByKey.
			getIdentityService().setAuthenticatedUserId(uid);
			// startProcessInstanceByKey starts the latest deployed version of the definition with
			// key pName, using bid as the business key.
			ProcessInstance processInstance = getRuntimeService().startProcessInstanceByKey(pName, bid, variables);
			pid = processInstance.getId();
			
			dataMap.setElementValue(processInstanceId, pid);
			
			Trace.logDebug("ACTION", "start process of {processName={}, businessId={}, userId={}, pid={}, variables={}}", 
					new Object[]{pName, bid, uid, pid, variables.toString()});
		} catch (Exception e) {
			throw new ActionException("启动工作流失败:{processName=" + pName + ", businessId={" + bid 
					+ "}, userId={" + uid + "}, pid={" + pid + "}, variables={" + variables.toString() 
					+ "}}", e);
		} finally {
			// Clearing the user here stops the user id from carrying over to later engine calls on
			// the same thread.
			getIdentityService().setAuthenticatedUserId(null);
		}
		return 0;
	}
	
}
