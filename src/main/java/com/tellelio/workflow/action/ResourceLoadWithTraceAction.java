/*
 * Renders a PNG diagram of a running process instance with its currently active activities
 * highlighted, and publishes it as a DataStream in the data map. The runtime service finds the
 * instance, the repository supplies its BPMN model, and the runtime service gives the ids of the
 * activities currently active in it. The image stream is kept in the context's temp map under a
 * generated key, which is the only thing the DataStream carries.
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
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.impl.ProcessEngineImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.image.impl.DefaultProcessDiagramGenerator;

public class ResourceLoadWithTraceAction extends AbstractWorkflowAction {
	
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String pid = null;
		try {
			
			String processId        = confMap.getElementValue("processId");
			String resourceStreamName = confMap.getElementValue("resourceStreamName");
			
			pid = dataMap.getElementValue(processId);
			Trace.logDebug("ACTION", "取流程资源:{processId={}}", new Object[] {pid});
			ProcessInstance processInstance = getRuntimeService()
					.createProcessInstanceQuery().processInstanceId(pid)
					.singleResult();
			BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processInstance.getProcessDefinitionId());
			// These ids are passed to the generator as the activities to highlight.
			List<String> activeActivityIds = getRuntimeService().getActiveActivityIds(pid);
			// The cast requires the default engine to be a ProcessEngineImpl; its configuration is
			// bound into Activiti's Context before the diagram is generated.
			ProcessEngineImpl defaultProcessEngine = (ProcessEngineImpl)ProcessEngines.getDefaultProcessEngine();
			Context.setProcessEngineConfiguration(defaultProcessEngine.getProcessEngineConfiguration());
			InputStream imageStream = new DefaultProcessDiagramGenerator().generateDiagram(bpmnModel, "png", activeActivityIds);

			String key = context.getLogicCode() + StringUtil.generateRandomString(20);
			context.getTempMap().put(key, imageStream);
			// The stream is named after the process definition name, not a file name.
			DataStream dataStream = new DataStream(processInstance.getProcessDefinitionName());
			dataStream.setContextTempKey(key);
			dataMap.put(resourceStreamName, dataStream);
			
		} catch (Exception e) {
			throw new ActionException("取流程资源失败:{processId=" + pid + "}", e);
		} 
		
		return 0;
	}
	
}
