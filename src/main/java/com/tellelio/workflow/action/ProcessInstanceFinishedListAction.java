/*
 * Lists one page of finished process instances for a process definition key and appends them to a
 * DataList in the data map. confMap names the data-map elements for page number, page size,
 * process key and target list. The page values are parsed as integers. Instances are ordered by
 * end time, and those without a business key are skipped, so a page can add fewer entries than the
 * page size.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.page.Page;

import java.util.List;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;

public class ProcessInstanceFinishedListAction extends AbstractWorkflowAction {
	
	public int execute(BlogicContext context, DataMap confMap)
	throws BaseException {
		DataMap dataMap = (DataMap) context.getDataMap();
		String pName = null;
		try {
			
			String pageNo       = confMap.getElementValue("pageNo");
			String pageSize     = confMap.getElementValue("pageSize");
			String processName  = confMap.getElementValue("processName");
			String orderType    = confMap.getElementValue("orderType");
			String finishedListName = confMap.getElementValue("finishedListName");
			
			pName = dataMap.getElementValue(processName);
			// Integer.parseInt throws on null or non-numeric text, and the catch turns that into
			// ActionException.
			int pNo = Integer.parseInt(dataMap.getElementValue(pageNo));
			int pSize = Integer.parseInt(dataMap.getElementValue(pageSize));
			
	        HistoricProcessInstanceQuery query = null;
	        Page page = new Page(pNo, pSize);
	        // Only the exact value "DESC" sorts newest end time first; null, "desc" or any other
	        // value sorts ascending.
	        if (null != orderType && orderType.equals("DESC")){
		        query = getHistoryService().createHistoricProcessInstanceQuery().processDefinitionKey(pName).finished()
		        		.orderByProcessInstanceEndTime().desc();
	        } else {
		        query = getHistoryService().createHistoricProcessInstanceQuery().processDefinitionKey(pName).finished()
		        		.orderByProcessInstanceEndTime().asc();
	        }
        	 
        	if (null != query){
	        	// Activiti's listPage takes a first-result offset and a maximum count; the offset
	        	// passed is page.getFirst() minus one.
	        	List<HistoricProcessInstance> list = query.listPage(page.getFirst()-1, page.getPageSize());
	        	
	        	// The target list must already exist in the data map under finishedListName;
	        	// entries are appended to it.
	        	DataList dList = (DataList) dataMap.get(finishedListName);
	        	
        		for (HistoricProcessInstance historicProcessInstance:list) {
        			
        			String businessKey = historicProcessInstance.getBusinessKey();
        			if (businessKey == null)
        				continue;
        			
        	        DataMap dMap = dList.createSubDataMap();
        	        dMap.put("processInstanceId", historicProcessInstance.getId());
        	        dMap.put("businessKey", businessKey);
        	        dMap.put("processDefinitionId", historicProcessInstance.getProcessDefinitionId());
        	        dList.add(dMap);
        		}
        	}
	        
		} catch (Exception e) {
			throw new ActionException("获取已完成的工作流实例失败:{processName="+pName+"}", e);
		}
		return 0;
	}
	
}
