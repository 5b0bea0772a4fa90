/*
 * Completes one workflow task, passing it process variables taken from the context data map. The
 * "variables" setting is a list of key=entryName pairs split by the inherited field separator.
 * Each key receives the value of the named data map entry, with "true" and "false" turned into
 * Booleans. Any failure, including a bad configuration, is rethrown as an ActionException.
 */
package com.tellelio.workflow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作流任务完成Action.
 * 
 * action的参数配置格式：taskId, variables
 * 含义：
 * taskId:任务ID
 * variables:任务完成的流程变量
 */
public class TaskCompleteAction extends AbstractWorkflowAction
{

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException
	{
		DataMap dataMap = (DataMap) context.getDataMap();

		String taskId = null;
		String variables = null;

		String tid = null;
		try
		{
			// taskId is only the name of the data map entry that holds the id; the id itself is
			// read just below.
			taskId = confMap.getElementValue("taskId");
			variables = confMap.getElementValue("variables");

			tid = dataMap.getElementValue(taskId);

			// A null variables setting makes split throw, and the catch reports it.
			String[] varArr = variables.split(getFieldSeperatorRegex());
			Map<String, Object> varMap = new HashMap<String, Object>();
			for (int i = 0; i < varArr.length; i++)
			{
				String var = varArr[i];
				// Spaces are stripped before splitting on '='. "ok = flag" becomes key ok for
				// entry flag, while "a", "a=" and "a=b=c" give other than two parts and are
				// ignored.
				String[] v = var.replaceAll(" ", "").split("=");
				if (v.length == 2)
				{
					String key = v[0];
					String value = dataMap.getElementValue(v[1]);

					// Only the exact lower-case strings become Booleans; for example "TRUE" stays
					// a string, and a missing entry is passed as null.
					if (null != value && value.equals("true"))
					{
						varMap.put(key, true);
					}
					else if (null != value && value.equals("false"))
					{
						varMap.put(key, false);
					}
					else
					{
						varMap.put(key, value);
					}
				}
			}

			getTaskService().complete(tid, varMap);
			Trace.logDebug("ACTION", "claim process of {taskId=" + tid + ", variables={" + variables + "}}");
			return 0;
		}
		catch (Exception e)
		{
			throw new ActionException("工作流任务完成失败:{taskId=" + tid + ", variables={" + variables + "}}", e);
		}
	}

}
