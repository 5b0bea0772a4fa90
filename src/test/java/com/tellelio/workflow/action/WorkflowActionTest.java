/*
 * Tests each workflow action against the default engine, with the leave process deployed once for
 * the class. Each test gets a fresh DataMap holding empty "tasks" and "instances" lists and paging
 * values. It drives actions through run with "key=field" config strings and checks the results
 * both in the DataMap and directly through the engine services. Helpers start an instance, claim
 * or complete its open task, and pull columns, rows or temp-map streams back out. Instances from
 * earlier tests stay in the shared engine, so checks find rows by instance id or use user names
 * unique to one test.
 */
package com.tellelio.workflow.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.data.DataStream;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在默认流程引擎的请假流程上，按框架的方式执行各工作流Action
 */
public class WorkflowActionTest {

	/**
	 * Has no trailing separator: every use appends "; " plus more pairs, since run needs each
	 * piece to contain "=".
	 */
	private static final String PAGE = "pageNo=pageNo; pageSize=pageSize; processName=processName";
	private static final String CLAIM = "taskId=taskId; userId=userId";
	/**
	 * Points the task and instance outputs at the two lists that setUp creates.
	 */
	private static final String LIST = PAGE + "; taskListName=tasks; instanceListName=instances";

	/**
	 * Static so the deployment in deploy happens only once; every test runs on this one engine and
	 * sees the instances left by earlier tests.
	 */
	private static ProcessEngine engine;

	private DataMap dataMap;
	private BlogicContext context;

	@BeforeClass
	public static void deploy() {
		engine = ProcessEngines.getDefaultProcessEngine();
		engine.getRepositoryService().createDeployment().addClasspathResource("leave.bpmn20.xml").deploy();
	}

	@Before
	public void setUp() {
		dataMap = new DataMap();
		dataMap.put("tasks", new DataList());
		dataMap.put("instances", new DataList());
		dataMap.setElementValue("processName", "leave");
		dataMap.setElementValue("pageNo", "1");
		// A size of 100 lets one page hold every row a test expects.
		dataMap.setElementValue("pageSize", "100");
		context = new BlogicContext("test", dataMap);
	}

	private void run(AbstractWorkflowAction action, String conf) throws BaseException {
		DataMap confMap = new DataMap();
		// Parses the same way as the example: split on ";", then on the first "=" only, so values
		// such as "approved=approved, comment=comment" stay whole.
		for (String entry : conf.split(";")) {
			String[] pair = entry.trim().split("=", 2);
			confMap.setElementValue(pair[0], pair[1]);
		}
		action.execute(context, confMap);
	}

	/**
	 * businessId may be null, in which case setElementValue stores a null value; the business-key
	 * test relies on this.
	 */
	private String start(String userId, String businessId) throws BaseException {
		dataMap.setElementValue("userId", userId);
		dataMap.setElementValue("businessId", businessId);
		run(new ProcessInstanceStartAction(), "processName=processName; userId=userId; businessId=businessId; processInstanceId=pid");
		// The action writes the new instance id into the field named by processInstanceId, here
		// "pid".
		return dataMap.getElementValue("pid");
	}

	private Task task(String pid) {
		// singleResult gives null when the instance has no open task and throws when it has
		// several.
		return engine.getTaskService().createTaskQuery().processInstanceId(pid).singleResult();
	}

	private void claim(String pid, String userId) throws BaseException {
		dataMap.setElementValue("taskId", task(pid).getId());
		dataMap.setElementValue("userId", userId);
		run(new TaskClaimAction(), CLAIM);
	}

	/**
	 * approved is sent as the text "true", "false" or null; completesTaskWithVariables shows that
	 * it arrives in the engine as a Boolean.
	 */
	private void complete(String pid, String approved) throws BaseException {
		dataMap.setElementValue("taskId", task(pid).getId());
		dataMap.setElementValue("approved", approved);
		dataMap.setElementValue("comment", "ok");
		run(new TaskCompleteAction(), "taskId=taskId; variables=approved=approved, comment=comment");
	}

	/**
	 * Runs an instance to its end: rejecting sends it to reportBack, and completing that step with
	 * approved null ends it, which listsFinishedInstances relies on.
	 */
	private String finish(String userId, String businessId) throws BaseException {
		String pid = start(userId, businessId);
		complete(pid, "false");
		complete(pid, null);
		return pid;
	}

	/**
	 * Collects one field from every row as text, in list order; a missing field gives null.
	 */
	private List<String> column(String listName, String key) {
		List<String> values = new ArrayList<String>();
		for (DataMap row : (DataList) dataMap.get(listName)) {
			values.add(row.getElementValue(key));
		}
		return values;
	}

	/**
	 * Returns the row for an instance, or null when the action left it out; the business-key test
	 * checks for null.
	 */
	private DataMap row(String listName, String pid) {
		for (DataMap row : (DataList) dataMap.get(listName)) {
			if (pid.equals(row.getElementValue("processInstanceId"))) {
				return row;
			}
		}
		return null;
	}

	private InputStream stream(String streamName) {
		DataStream dataStream = (DataStream) dataMap.get(streamName);
		// Reads the stream that the action put into the temp map under the handle's key, without
		// removing it.
		return (InputStream) context.getTempMap().get(dataStream.getContextTempKey());
	}

	private String definitionId() {
		// Needs exactly one deployed version of "leave", as deploy provides; singleResult would
		// throw if there were several.
		return engine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("leave").singleResult().getId();
	}

	/**
	 * Passes only if the action throws ActionException with a cause attached; any other
	 * BaseException propagates and fails the test.
	 */
	private void assertFails(AbstractWorkflowAction action, String conf) throws BaseException {
		try {
			run(action, conf);
			fail();
		} catch (ActionException e) {
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void startsProcessInstance() throws Exception {
		String pid = start("starter", "start-1");
		assertEquals("start-1", engine.getRuntimeService().createProcessInstanceQuery().processInstanceId(pid).singleResult().getBusinessKey());
		assertEquals("starter", engine.getRuntimeService().getVariable(pid, "applyUserId"));
		assertEquals("deptApprove", task(pid).getTaskDefinitionKey());
	}

	@Test
	public void listsAssignedTasks() throws Exception {
		String pid = start("assignee", "assignee-1");
		// Rejecting returns the task to the applicant, so user "assignee" then holds exactly one
		// reportBack task.
		complete(pid, "false");
		run(new TaskAssigneeTodoListAction(), LIST + "; userId=userId");
		assertEquals(Arrays.asList("reportBack"), column("tasks", "taskDefinitionKey"));
		assertEquals(Arrays.asList(pid), column("instances", "processInstanceId"));
		// The variables column is JSON text that contains a one-key object for the approved flag.
		assertTrue(column("tasks", "variables").get(0).contains("{\"approved\":\"false\"}"));
	}

	@Test
	public void listsTasksUserMayClaim() throws Exception {
		String pid = start("candidate", "candidate-1");
		complete(pid, "true");
		engine.getRuntimeService().setVariable(pid, "comment", null);
		dataMap.setElementValue("userId", "hr");
		// Approval moved the instance to hrApprove, which user hr may claim.
		run(new TaskClaimTodoListAction(), LIST + "; userId=userId");
		assertEquals("hrApprove", row("tasks", pid).get("taskDefinitionKey"));
		assertEquals("candidate-1", row("instances", pid).get("businessKey"));
		assertTrue(row("tasks", pid).getElementValue("variables").contains("{\"applyUserId\":\"candidate\"}"));
	}

	@Test
	public void listsTasksGroupMayClaim() throws Exception {
		String pid = start("grouped", "group-1");
		dataMap.setElementValue("groupId", "manager");
		run(new TaskClaimGroupTodoListAction(), LIST + "; groupId=groupId");
		// A fresh instance waits at the manager group's task, so the row's id must match the
		// engine's open task.
		assertEquals(task(pid).getId(), row("tasks", pid).get("id"));
		assertEquals("group-1", row("instances", pid).get("businessKey"));
		assertTrue(row("tasks", pid).getElementValue("variables").contains("{\"applyUserId\":\"grouped\"}"));
	}

	@Test
	public void claimsTask() throws Exception {
		String pid = start("claimed", "claim-1");
		claim(pid, "claimer");
		assertEquals("claimer", task(pid).getAssignee());
	}

	@Test
	public void completesTaskWithVariables() throws Exception {
		String pid = start("completed", "complete-1");
		String taskId = task(pid).getId();
		complete(pid, "true");
		// The completed task no longer exists, approval moves the instance on to hrApprove, and
		// the text "true" is stored as a Boolean.
		assertEquals(0, engine.getTaskService().createTaskQuery().taskId(taskId).count());
		assertEquals("hrApprove", task(pid).getTaskDefinitionKey());
		assertEquals(Boolean.TRUE, engine.getRuntimeService().getVariable(pid, "approved"));
		assertEquals("ok", engine.getRuntimeService().getVariable(pid, "comment"));
	}

	@Test
	public void listsRunningInstancesWithNewestTask() throws Exception {
		String pid = start("runner", "running-1");
		complete(pid, "true");
		// LIST includes taskListName, so each running instance also gets a row for its newest
		// task.
		run(new ProcessInstanceRunningListAction(), LIST);
		assertEquals("running-1", row("instances", pid).get("businessKey"));
		assertEquals(task(pid).getId(), row("tasks", pid).get("id"));
		assertTrue(row("tasks", pid).getElementValue("variables").contains("{\"comment\":\"ok\"}"));
	}

	@Test
	public void listsFinishedInstances() throws Exception {
		String pid = finish("finisher", "finished-1");
		// finishedListName sends the finished instances into the "instances" list.
		run(new ProcessInstanceFinishedListAction(), PAGE + "; finishedListName=instances");
		assertEquals("finished-1", row("instances", pid).get("businessKey"));
	}

	@Test
	public void findsDefinitionById() throws Exception {
		dataMap.setElementValue("definitionId", definitionId());
		// With no idType, processId is read as a definition id; each other pair names the field
		// that receives that property.
		run(new ProcessDefinitionFindByIdAction(), "processId=definitionId; id=id; name=name; key=key; version=version");
		assertEquals(definitionId(), dataMap.get("id"));
		assertEquals("Leave", dataMap.get("name"));
		assertEquals("leave", dataMap.get("key"));
		// The version is stored as text, not as an Integer.
		assertEquals("1", dataMap.get("version"));
	}

	@Test
	public void loadsDiagramImage() throws Exception {
		start("imaged", "image-1");
		run(new ResourceLoadAction(), "idType=instance; processId=pid; resourceType=image; resourceStreamName=stream");
		BufferedImage image = ImageIO.read(stream("stream"));
		// A width above 500 only checks that a real rendered diagram came back.
		assertTrue(image.getWidth() > 500);
	}

	@Test
	public void drawsInstanceDiagramWithActiveStepMarked() throws Exception {
		start("drawn", "draw-1");
		run(new ResourceLoadWithTraceAction(), "processId=pid; resourceStreamName=stream");
		BufferedImage image = ImageIO.read(stream("stream"));
		// 当前活动节点deptApprove（x=110, y=120）的边框以红色标出
		assertEquals(0xFFFF0000, image.getRGB(170, 120));
	}

	@Test
	public void tracesInstanceStepsMarkingTheActiveOne() throws Exception {
		start("traced", "trace-1");
		run(new TaskTraceProcessAction(), "processId=pid; listName=tasks");
		// Rows hold the activity and position maps built by traceProcess, one row per flow node.
		assertEquals(6, ((DataList) dataMap.get("tasks")).size());
		List<String> active = new ArrayList<String>();
		for (DataMap row : (DataList) dataMap.get("tasks")) {
			// fromObject turns each nested map into JSON so its fields can be read with typed
			// getters.
			JSONObject activity = JSONObject.fromObject(row.get("activity"));
			JSONObject position = JSONObject.fromObject(row.get("position"));
			if (activity.getBoolean("active")) {
				active.add(activity.getString("id"));
				// This is the box of deptApprove in the diagram, the same box the red-pixel test
				// probes.
				assertEquals(110, position.getInt("x"));
				assertEquals(120, position.getInt("width"));
			}
		}
		assertEquals(Arrays.asList("deptApprove"), active);
	}

	@Test
	public void pagesAndOrdersRows() throws Exception {
		// Creates three tasks for the same user "pager", each sent back to reportBack.
		complete(start("pager", "page-1"), "false");
		complete(start("pager", "page-2"), "false");
		complete(start("pager", "page-3"), "false");
		run(new TaskAssigneeTodoListAction(), LIST + "; userId=userId");
		List<String> ids = column("tasks", "id");
		assertEquals(3, ids.size());

		// Page 2 with size 2 starts at record (2-1)*2+1 = 3, so only the third id is left.
		dataMap.setElementValue("pageNo", "2");
		dataMap.setElementValue("pageSize", "2");
		// The list is replaced so the next check sees only this call's rows.
		dataMap.put("tasks", new DataList());
		run(new TaskAssigneeTodoListAction(), LIST + "; userId=userId");
		assertEquals(ids.subList(2, 3), column("tasks", "id"));

		dataMap.setElementValue("pageNo", "1");
		dataMap.setElementValue("pageSize", "100");
		dataMap.put("tasks", new DataList());
		// orderType=DESC must give exactly the default order reversed.
		run(new TaskAssigneeTodoListAction(), LIST + "; userId=userId; orderType=DESC");
		Collections.reverse(ids);
		assertEquals(ids, column("tasks", "id"));
	}

	@Test
	public void leavesOutInstancesWithoutBusinessKey() throws Exception {
		// An instance started with a null business key must be left out of both the
		// running-instance list and the group-task list.
		String keyless = start("keyless", null);
		String keyed = start("keyless", "keyed-1");
		run(new ProcessInstanceRunningListAction(), LIST);
		assertNotNull(row("instances", keyed));
		assertNull(row("instances", keyless));

		dataMap.put("tasks", new DataList());
		dataMap.setElementValue("groupId", "manager");
		run(new TaskClaimGroupTodoListAction(), LIST + "; groupId=groupId");
		assertNotNull(row("tasks", keyed));
		assertNull(row("tasks", keyless));
	}

	@Test
	public void rejectedLeaveGoesBackToApplicant() throws Exception {
		String pid = start("rejected", "reject-1");
		// Rejection routes the instance back to reportBack, assigned to the applicant, and stores
		// approved as Boolean false.
		complete(pid, "false");
		assertEquals("reportBack", task(pid).getTaskDefinitionKey());
		assertEquals("rejected", task(pid).getAssignee());
		assertEquals(Boolean.FALSE, engine.getRuntimeService().getVariable(pid, "approved"));
	}

	@Test
	public void findsDefinitionOfFinishedInstanceSettingOnlyConfiguredKeys() throws Exception {
		finish("done", "done-1");
		// idType=instance also resolves through a finished instance; keys that are not configured,
		// such as key and version, must not be written under a null field name.
		run(new ProcessDefinitionFindByIdAction(), "idType=instance; processId=pid; id=id; name=name");
		assertEquals(definitionId(), dataMap.get("id"));
		assertFalse(dataMap.containsKey(null));
	}

	@Test
	public void loadsDefinitionXml() throws Exception {
		dataMap.setElementValue("definitionId", definitionId());
		run(new ResourceLoadAction(), "idType=definition; processId=definitionId; resourceType=xml; resourceStreamName=stream");
		// The \A delimiter makes Scanner return the whole stream as one token.
		String xml = new Scanner(stream("stream"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(xml.contains("<process id=\"leave\""));
	}

	@Test
	public void listsAssignedTasksWithoutInstanceList() throws Exception {
		complete(start("solo", "solo-1"), "false");
		// Without instanceListName the action still fills the task list.
		run(new TaskAssigneeTodoListAction(), PAGE + "; userId=userId; taskListName=tasks");
		assertEquals(Arrays.asList("reportBack"), column("tasks", "taskDefinitionKey"));
	}

	@Test
	public void errorsComeOutAsActionException() throws Exception {
		String pid = start("held", "held-1");
		// A task already claimed by "first" cannot be claimed by "second"; the failure must come
		// wrapped in ActionException and leave the assignee unchanged.
		claim(pid, "first");
		dataMap.setElementValue("userId", "second");
		assertFails(new TaskClaimAction(), CLAIM);
		assertEquals("first", task(pid).getAssignee());

		// An unknown instance id must also fail as an ActionException with a cause.
		dataMap.setElementValue("pid", "no-such-instance");
		assertFails(new ProcessDefinitionFindByIdAction(), "idType=instance; processId=pid; id=id; name=name");
	}

}
