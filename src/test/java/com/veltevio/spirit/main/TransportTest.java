/*
 * Checks three outcomes of the request transport through StubServer. A script config request is
 * answered with code 0 and a Protocol.ConfigResponse of type 18; a task list query made without
 * login reaches onFailure with the server's code and message; and with the network off, a request
 * reports it was not sent and no callback runs. answer asserts the request was sent and waits for
 * either callback to fill its slot.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.*;

import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.script.ScriptRequests;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;

import java.util.function.Function;

/** Request transport against the stand-in: a parsed answer, a server refusal, no send without a network. */
public class TransportTest extends MainTestBase {

    /** [0] = onSuccess, [1] = onFailure. */
    private static FeedbackCallback into(NetResult[] got) {
        return new FeedbackCallback() {
            public void onSuccess(NetResult result) { got[0] = result; }
            public void onFailure(NetResult result) { got[1] = result; }
        };
    }

    private static NetResult[] answer(Function<FeedbackCallback, Boolean> request) {
        NetResult[] got = new NetResult[2];
        assertTrue("not sent", request.apply(into(got)));
        // The caller reads only the slot it expects, so a result that lands in the other slot
        // shows up as a NullPointerException on the field access.
        await(() -> got[0] != null || got[1] != null);
        return got;
    }

    @Test
    public void transportRules() {
        NetResult ok = answer(cb -> ScriptRequests.requestScriptConfig(scriptId(), cb))[0];
        assertEquals(0, ok.code);
        assertEquals(18, ((Protocol.ConfigResponse) ok.data).getType());

        // MainTestBase cleared the login before this test, so the query is refused with
        // RESULT_NOT_SIGNED_IN.
        NetResult refused = answer(TaskApi::queryTaskList)[1];
        assertEquals(StubServer.RESULT_NOT_SIGNED_IN, refused.code);
        assertEquals("未登录或登录已过期", refused.message);

        // not sent: false, and no answer comes
        int sent = StubServer.requestTypes().size();
        NetResult[] got = new NetResult[2];
        setNetwork(false);
        assertFalse(ScriptRequests.requestScriptInfo(scriptId(), into(got)));
        idle(300);
        assertArrayEquals(new NetResult[2], got);
        // The request count taken before the network went off must be unchanged after the idle.
        assertEquals(sent, StubServer.requestTypes().size());
    }
}
