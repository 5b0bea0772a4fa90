/*
 * Fetches the trace records of one process instance through the inherited traceProcess and copies
 * them into a DataList that already sits in the context data map. Each record becomes a new row.
 * In that row every value is converted to a JSON object and stored as its string form under the
 * same key. Any failure is rethrown as an ActionException that names the process instance.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 获取流程实例跟踪信息Action.
 * 
 * action的参数配置格式：processId, listName
 * 含义：
 * processId:流程实例ID
 * listName:查询结果列表在上下文中的列表变量
 */
public class TaskTraceProcessAction extends AbstractWorkflowAction
{

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException
	{
		DataMap dataMap = (DataMap) context.getDataMap();

		String processId = null;
		String listName = null;

		String pid = null;

		try
		{
			// Both settings are names of data map entries; the instance id is looked up at the
			// next step, and listName selects the target list.
			processId = confMap.getElementValue("processId");
			listName = confMap.getElementValue("listName");

			pid = dataMap.getElementValue(processId);

			List<Map<String, Object>> activityInfos = traceProcess(pid);

			// The list must already exist in the data map as a DataList; rows are appended to what
			// it already holds.
			DataList dList = (DataList) dataMap.get(listName);

			for (int i = 0; i < activityInfos.size(); i++)
			{
				Map<String, Object> activityInfoMap = activityInfos.get(i);
				Iterator<String> keyIterator = activityInfoMap.keySet().iterator();

				DataMap dMap = dList.createSubDataMap();

				while (keyIterator.hasNext())
				{
					String key = keyIterator.next();

					// Values are stored as JSON text, not as the original objects, so readers of
					// the row must parse them again.
					JSONObject jsonObject = JSONObject.fromObject(activityInfoMap.get(key));
					dMap.put(key, jsonObject.toString());
				}
				dList.add(dMap);
			}

			Trace.logDebug("ACTION", "get processInstance running list:{}" + dList);
			return 0;
		}
		catch (Exception e)
		{
			throw new ActionException("获取运行中的工作流实例失败:{processId=" + pid + "}", e);
		}
	}

}
