package com.veltevio.spirit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.SplashProtos;
import com.veltevio.spirit.protocol.BaseApi;
import com.veltevio.spirit.script.ScriptRequests;
import com.veltevio.spirit.jj.RequestManager;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;

/** Issue 4's transport rules against the stand-in. */
public class TransportTest extends MainTestBase {

    /** [0] = onSuccess result, [1] = onFailure result. */
    private static FeedbackCallback into(NetResult[] got) {
        return new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                got[0] = result;
            }

            @Override
            public void onFailure(NetResult result) {
                got[1] = result;
            }
        };
    }

    private static NetResult[] answer(java.util.function.Function<FeedbackCallback, Boolean> request) {
        NetResult[] got = new NetResult[2];
        assertTrue("not sent", request.apply(into(got)));
        assertTrue("no answer", waitFor(() -> got[0] != null || got[1] != null, 10000));
        return got;
    }

    @Test
    public void answerIsParsedByItsTypeAndErrorsReachOnFailureWithTheirCode() {
        NetResult ok = answer(cb -> ScriptRequests.requestScriptConfig(scriptId(), cb))[0];
        assertEquals(0, ok.code);
        assertEquals(18, ((Protocol.ConfigResponse) ok.data).getType());
        // 1901 goes through its own registered parser
        assertTrue(answer(RequestManager::requestSplashScreen)[0].data instanceof SplashProtos.ProtoParser);

        NetResult refused = answer(TaskApi::queryTaskList)[1];
        assertEquals(StubServer.RESULT_NOT_SIGNED_IN, refused.code);
        assertEquals("未登录或登录已过期", refused.message);

        byte[] body = BaseApi.buildRequest(RequestType.RT_SCRIPT_CONFIG_VALUE, new byte[0]).toByteArray();
        NetResult notFound = answer(cb -> RequestSender.getInstance().send(StubServer.baseUrl() + "/nowhere", body, cb))[1];
        assertEquals(NetResult.CODE_NETWORK, notFound.code);
        assertEquals(404, notFound.httpStatus);
    }

    @Test
    public void requestThatCannotBeSentReturnsFalseAndCallsNothingBack() {
        NetResult[] got = new NetResult[2];
        byte[] body = BaseApi.buildRequest(RequestType.RT_SCRIPT_CONFIG_VALUE, new byte[0]).toByteArray();
        assertFalse(RequestSender.getInstance().send("ftp://127.0.0.1/x", body, into(got)));
        setNetwork(false);
        assertFalse(ScriptRequests.requestScriptInfo(scriptId(), into(got)));
        idle(300);
        assertNull(got[0]);
        assertNull(got[1]);
        assertTrue(StubServer.requestTypes().isEmpty());
    }
}
