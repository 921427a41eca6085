/*
 * Sends honey-task commands to the server. Each method builds one protobuf request body and wraps
 * it in a HoneyTaskMessage with type 0 and a command number: 3 reports progress, 5 queries states,
 * 7 changes a state, 18 queries honey and 20 queries the task list. Those bytes go with code 1214
 * to the inherited buildRequest. The serialized ProtoRequest is then sent to
 * ServerUrls.honeyTaskUrl through the RequestSender singleton. Each method returns the sender's
 * boolean, and replies come back through the callback.
 */
package com.veltevio.spirit.task.net;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.protocol.BaseApi;

import java.util.List;

public class TaskApi extends BaseApi {

    /**
     * All four arguments are copied into the report request unchanged.
     */
    public static boolean reportProgress(long taskId, long position, int taskState, boolean downloadType, FeedbackCallback callback) {
        ResponseMessage.ReportProgressRequest reqBody = ResponseMessage.ReportProgressRequest.newBuilder().setTaskId(taskId).setPosition(position)
                .setTaskState(taskState).setDownloadType(downloadType).build();
        PlatformTypes.ProtoRequest req = buildRequest(
                1214,
                ResponseMessage.HoneyTaskMessage.newBuilder().setType(0).setCmd(3).setReportProgress(reqBody).build().toByteArray());

        return RequestSender.getInstance().send(ServerUrls.honeyTaskUrl, req.toByteArray(), callback);
    }

    /**
     * Every id in taskList goes into a single request; an empty list sends a request with no ids.
     */
    public static boolean queryTaskStates(List<Long> taskList, FeedbackCallback callback) {
        ResponseMessage.QueryTaskStateRequest requestBody = ResponseMessage.QueryTaskStateRequest.newBuilder().addAllTaskIds(taskList).build();
        PlatformTypes.ProtoRequest req = buildRequest(
                1214,
                ResponseMessage.HoneyTaskMessage.newBuilder().setType(0).setCmd(5).setQueryTaskState(requestBody).build().toByteArray());

        return RequestSender.getInstance().send(ServerUrls.honeyTaskUrl, req.toByteArray(), callback);
    }

    public static boolean changeTaskState(long taskId, TaskInfoProto.HoneyTaskState targetState, int posStamp, FeedbackCallback callback) {
        // The target state is sent as the enum's number rather than as the enum.
        ResponseMessage.ChangeTaskStateRequest requestBody = ResponseMessage.ChangeTaskStateRequest.newBuilder().setTaskId(taskId).setTargetState(targetState.getNumber()).setPosStamp(posStamp).build();
        PlatformTypes.ProtoRequest req = buildRequest(
                1214,
                ResponseMessage.HoneyTaskMessage.newBuilder().setType(0).setCmd(7).setChangeTaskState(requestBody).build().toByteArray());

        return RequestSender.getInstance().send(ServerUrls.honeyTaskUrl, req.toByteArray(), callback);
    }

    public static boolean queryHoneyCounts(NetCallbackAdapter callback) {
        // The body has no fields, and the builder is handed to setQueryHoneyInfo, which builds it.
        // This is the only method that uses sendWithAdapter and a NetCallbackAdapter.
        ResponseMessage.QueryHoneyInfoRequest.Builder requestBody = ResponseMessage.QueryHoneyInfoRequest.newBuilder();
        PlatformTypes.ProtoRequest req = buildRequest(
                1214,
                ResponseMessage.HoneyTaskMessage.newBuilder().setQueryHoneyInfo(requestBody).setType(0).
                        setCmd(18).build().toByteArray());

        return RequestSender.getInstance().sendWithAdapter(ServerUrls.honeyTaskUrl, req.toByteArray(),callback);
    }

    public static boolean queryTaskList(FeedbackCallback callback) {
        ResponseMessage.QueryTaskListRequest requestBody = ResponseMessage.QueryTaskListRequest.newBuilder().build();
        PlatformTypes.ProtoRequest req = buildRequest(
                1214,
                ResponseMessage.HoneyTaskMessage.newBuilder().setQueryTaskList(requestBody).setType(0).
                        setCmd(20).build().toByteArray());

        return RequestSender.getInstance().send(ServerUrls.honeyTaskUrl, req.toByteArray(), callback);
    }
}
