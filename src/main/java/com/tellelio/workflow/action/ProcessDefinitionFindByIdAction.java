/*
 * Looks up a process definition and copies its fields into the data map. confMap supplies element
 * names: processId names the data-map element that holds the lookup id, and the other entries name
 * where each field is written. When idType is "instance", the id is a process instance id. It is
 * resolved through the history service, so both running and finished instances are found.
 * Otherwise the id is taken directly as a process definition id. Any failure, including a lookup
 * that yields no result, is rethrown as ActionException carrying idType and the resolved id.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.StringUtil;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.ProcessDefinition;

/**
 * 取流程对应的工作流定义
 */
public class ProcessDefinitionFindByIdAction extends AbstractWorkflowAction {

	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String processId = null;
		String idType = null;
		String pid = null;
		
		try {
			processId       = confMap.getElementValue("processId");
			idType          = confMap.getElementValue("idType");
			String id       = confMap.getElementValue("id");
			String name     = confMap.getElementValue("name");
			String version  = confMap.getElementValue("version");
			String resourceName = confMap.getElementValue("resourceName");
			String deploymentId = confMap.getElementValue("deploymentId");
			String description  = confMap.getElementValue("description");
			String key  = confMap.getElementValue("key");
			String category = confMap.getElementValue("category");
			String diagramResourceName = confMap.getElementValue("diagramResourceName");

			// pid is the value stored under the element named by processId, not the config value
			// itself.
			pid = dataMap.getElementValue(processId);
			
			ProcessDefinition processDefinition = null;

			// Only the exact string "instance" takes this branch; null or any other value treats
			// pid as a definition id.
			if (null != idType && idType.equals("instance")){
				HistoricProcessInstance historicProcessInstance = getHistoryService().
					createHistoricProcessInstanceQuery().processInstanceId(pid).singleResult();
	        	
				// The historic instance records which definition version it was started from, so
				// the definition id is read from it rather than from a key.
				String processDefinitionId = historicProcessInstance.getProcessDefinitionId();
				
				processDefinition = getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionId(processDefinitionId)
				.singleResult();
				
			} else {
				processDefinition = getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionId(pid)
				.singleResult();
			}
			
			// id and name are always written; the fields below are copied only when their target
			// element name is configured with text.
			dataMap.setElementValue(id, processDefinition.getId());
			dataMap.setElementValue(name, processDefinition.getName());
			if (StringUtil.hasText(version))
			    dataMap.setElementValue(version, String.valueOf(processDefinition.getVersion()));
			if (StringUtil.hasText(resourceName))
			    dataMap.setElementValue(resourceName, processDefinition.getResourceName());
			if (StringUtil.hasText(deploymentId))
			    dataMap.setElementValue(deploymentId, processDefinition.getDeploymentId());
			if (StringUtil.hasText(description))
		        dataMap.setElementValue(description, processDefinition.getDescription());
			if (StringUtil.hasText(key))
			    dataMap.setElementValue(key, processDefinition.getKey());
			if (StringUtil.hasText(category))
			    dataMap.setElementValue(category, processDefinition.getCategory());
			if (StringUtil.hasText(diagramResourceName))
			    dataMap.setElementValue(diagramResourceName, processDefinition.getDiagramResourceName());
		} catch (Exception e) {
			throw new ActionException("取流程对应的工作流定义失败:{"
					+"idType=" + idType +", processId=" + pid
					+"}", e);
		}
		return 0;
	}
}
