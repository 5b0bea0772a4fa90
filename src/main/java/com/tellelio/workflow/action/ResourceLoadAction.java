/*
 * Opens a deployment resource of a process definition, either the BPMN XML or the diagram image,
 * and publishes it as a DataStream in the data map. The definition is found directly from a
 * definition id or, when idType is "instance", through the running process instance, so an
 * instance that has ended is not found on that path. The stream itself is kept in the context's
 * temp map under a generated key, and the DataStream carries only that key.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.data.DataStream;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.StringUtil;

import java.io.InputStream;

import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * 取流程资源
 */
public class ResourceLoadAction extends AbstractWorkflowAction {

	
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		
		String idType = null;
		String processId = null;
		String resourceType = null;
		String resourceStreamName = null;
		DataMap dataMap = (DataMap) context.getDataMap();
		String pid = null;
		try {
			idType           = confMap.getElementValue("idType");
			processId        = confMap.getElementValue("processId");
			resourceType     = confMap.getElementValue("resourceType");
			resourceStreamName = confMap.getElementValue("resourceStreamName");
			
			pid = dataMap.getElementValue(processId);

			Trace.logDebug("ACTION", "取流程资源:{idType={}, processId={}, resourceType={}", 
	                new Object[] {idType, pid, resourceType});
			
			ProcessDefinition processDefinition = null;
			if (idType.equals("instance")){
				ProcessInstance processInstance = getRuntimeService().createProcessInstanceQuery().processInstanceId(pid).singleResult();
				processDefinition = getRepositoryService()
						.createProcessDefinitionQuery().processDefinitionId(processInstance.getProcessDefinitionId())
						.singleResult();
			} else {
				processDefinition = getRepositoryService()
						.createProcessDefinitionQuery().processDefinitionId(pid)
						.singleResult();
			}
			
			String resourceName = "";
			// "image" selects the diagram resource and "xml" the BPMN definition resource; the
			// chosen name is both the resource read from the deployment and the DataStream's name.
			if (resourceType.equals("image")){
				resourceName = processDefinition.getDiagramResourceName();
			} else if (resourceType.equals("xml")){
				resourceName = processDefinition.getResourceName();
			}
			
			InputStream resourceAsStream = getRepositoryService().getResourceAsStream(
					processDefinition.getDeploymentId(), resourceName);
			
			// The key is the logic code plus 20 random characters, so several streams stored in
			// one context are unlikely to collide.
			String key = context.getLogicCode() + StringUtil.generateRandomString(20);
			// The InputStream is not closed here; it stays open in the temp map for whatever later
			// resolves the key.
			context.getTempMap().put(key, resourceAsStream);
			DataStream dataStream = new DataStream(resourceName);
			dataStream.setContextTempKey(key);
			dataMap.put(resourceStreamName, dataStream);
			return 0;
		} catch (Exception e) {
			throw new ActionException("取流程资源失败:{idType=" + idType +", processId=" + pid 
					+ ", resourceType=" + resourceType
					+"}", e);
		}
	}
}
