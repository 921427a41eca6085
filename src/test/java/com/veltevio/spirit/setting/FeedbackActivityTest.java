/*
 * Tests the feedback screen against StubServer. Blank content is refused with a toast and nothing
 * is sent; trimmed content is sent after the app, script id and channel parts; the contact type
 * follows the contact's format; and a refusal or an unreachable server leaves the screen open with
 * its text. submit resets toasts, fills both fields and taps the title bar's right text, so each
 * check sees only that submit's toast.
 */
package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.veltevio.spirit.R;
import com.veltevio.spirit.module.setting.view.activity.FeedbackActivity;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FeedbackActivityTest extends SettingTestBase {

    private static FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private static void submit(FeedbackActivity f, String content, String contact) {
        ShadowToast.reset();
        ((EditText) f.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) f.findViewById(R.id.feedback_contact_way)).setText(contact);
        f.findViewById(R.id.right_text).performClick();
    }

    private static boolean toastIs(FeedbackActivity f, int res) {
        return toastShown(f.getString(res));
    }

    @Test
    public void submitSendsAppScriptChannelAndContent() {
        loadScriptInfo();
        FeedbackActivity f = open();
        // Content made only of spaces counts as empty: it shows a toast and sends no request of
        // type 19.
        submit(f, "   ", "12345678");
        assertTrue(toastIs(f, R.string.feedback_content_null_tips));
        assertFalse(StubServer.requestTypes().contains(19));

        submit(f, "  脚本卡住了 ", "12345678");
        assertTrue(toastIs(f, R.string.feedback_success));
        assertTrue(f.isFinishing());
        Protocol.FeedbackRequest sent = StubServer.feedbacks().get(0);
        // The content "  脚本卡住了 " is trimmed and joined after the other three parts with commas,
        // giving "小精灵,脚本" + SCRIPT_ID + ",官方,脚本卡住了"; the 8-digit contact 12345678 gets type 1.
        assertEquals("小精灵,脚本" + SCRIPT_ID + ",官方,脚本卡住了", sent.getContent());
        assertEquals("12345678", sent.getContact());
        assertEquals(1, sent.getContactType());
        assertEquals(f.getPackageName(), sent.getPackageName());
    }

    @Test
    public void contactTypeByFormat() {
        FeedbackActivity f = open();
        String[] contacts = {"13800138000", "user@example.com", "somebody", ""};
        for (String contact : contacts) {
            submit(f, "问题", contact);
            assertTrue(toastIs(f, R.string.feedback_success));
        }
        // Types in submit order: the 11-digit number gets 2, the email gets 3, and both plain text
        // and an empty contact get 0.
        assertEquals(List.of(2, 3, 0, 0), StubServer.feedbacks().stream().map(r -> r.getContactType()).toList());
    }

    @Test
    public void refusedOrUnreachableKeepsTheForm() {
        FeedbackActivity f = open();
        // With the stub answering result 5, the app shows feedback_failed and stays open; with the
        // server stopped, it shows common_no_net instead.
        StubServer.setFeedbackResult(5);
        submit(f, "问题", "");
        assertTrue(toastIs(f, R.string.feedback_failed));
        assertFalse(f.isFinishing());

        StubServer.stop();
        submit(f, "问题", "");
        assertTrue(toastIs(f, R.string.common_no_net));
        assertFalse(f.isFinishing());
        // The typed content survives both failures, so it can be sent again.
        assertEquals("问题", ((EditText) f.findViewById(R.id.feedback_content)).getText().toString());
    }
}
