/*
 * Shows dialogs and runs tasks strictly one after another. enqueue() links each new item to the
 * dismiss hook of the item before it, or wraps that item when it is a Runnable. dispatchNext()
 * then takes the head, and each item's completion takes the next. next() starts the chain. Once
 * the queue has drained, a new enqueue only stores its item, so next() has to be called again.
 */
package com.veltevio.spirit.taskutil;

import android.content.Context;
import android.content.DialogInterface;

import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 按顺序依次展示排队的弹窗和任务。
 */
public class DialogQueue {
    /**
     * Holds ConfirmDialog, Runnable or Dialogs.DialogConfig items. A target is added only when the
     * queue is empty or its last item is one of these three types.
     */
    private ArrayDeque<Object> queue;
    private Context context;

    public DialogQueue(Context context) {
        this.context = context;
        this.queue = new ArrayDeque<>();
    }

    /**
     * Nothing is shown here; next() starts the chain. Each later enqueue sets the last item's dismiss
     * hook to show the following item.
     */
    public DialogQueue enqueue(Object target) {
        // The first item is only stored; it gets its hook when a later item is enqueued.
        if (queue.isEmpty()) {
            queue.offer(target);
        } else {
            // Replaces any onDismissListener the dialog already had with one that moves the queue
            // on.
            if (queue.peekLast() instanceof ConfirmDialog) {
                ConfirmDialog toBeCompleted = (ConfirmDialog) queue.peekLast();
                toBeCompleted.onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dispatchNext();
                    }
                };
                queue.offer(target);
            } else if (queue.peekLast() instanceof Runnable) {
                // The Runnable is taken off the tail and put back as a wrapper that runs it and
                // then moves the queue on. The order stays the same because nothing else is behind
                // it.
                final Runnable last = (Runnable) queue.pollLast();
                queue.offer(new Runnable() {
                    @Override
                    public void run() {
                        last.run();
                        dispatchNext();
                    }
                });
                queue.offer(target);
            } else if (queue.peekLast() instanceof Dialogs.DialogConfig) {
                // Replaces the config's popupListener, so a listener set before queueing is lost.
                Dialogs.DialogConfig toBeCompleted = (Dialogs.DialogConfig) queue.peekLast();
                toBeCompleted.popupListener = new Dialogs.DialogConfig.PopupListener() {
                    @Override
                    public void onDismiss() {
                        dispatchNext();
                    }
                };
                queue.offer(target);
            }
        }
        return this;
    }

    public void next() {
        dispatchNext();
    }

    /**
     * Takes the head off the queue and shows or runs it; an empty queue does nothing. An item of
     * any other type is removed without moving the queue on.
     */
    public void dispatchNext() {
        if (!queue.isEmpty()) {
            Object target = queue.poll();
            if (target instanceof ConfirmDialog) {
                DialogManager.show(context, (ConfirmDialog) target);
            } else if (target instanceof Runnable) {
                ((Runnable) target).run();
            } else if (target instanceof Dialogs.DialogConfig) {
                DialogHost.getInstance().show(100001, (Dialogs.DialogConfig) target);
            }
        }
    }
}
