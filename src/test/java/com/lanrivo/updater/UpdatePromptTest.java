/*
 * Tests the prompts by calling them from the test thread and from worker threads, because confirm
 * and error block until the user answers. The test thread polls open windows for a dialog with the
 * expected title. It then reads and clicks that dialog's components through invokeAndWait, so
 * every Swing access happens on the event thread. Blocking results come back through
 * FutureTask.get with a ten-second limit.
 */
package com.lanrivo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UpdatePromptTest {
    @Test
    public void confirmShowsBothVersionsAndReturnsTheChosenButton() throws Exception {
        // confirm blocks until a button is chosen, so it runs on a worker and its result is read
        // after the click.
        FutureTask<Boolean> update = inWorker(() -> UpdatePrompt.confirm("R1.0.0", "R1.1.0", Arrays.asList("修复登录问题", "优化下载速度")));
        JDialog dialog = showing("客户端更新");
        onEdt(() -> {
            label(dialog, "当前客户端版本：R1.0.0");
            label(dialog, "最新版本：R1.1.0");
            JTextArea area = find(dialog, JTextArea.class, a -> true);
            assertEquals("修复登录问题\n优化下载速度\n", area.getText());
            // A caret at 0 means the changelog area opens at its first line.
            assertEquals(0, area.getCaretPosition());
            button(dialog, "立即更新").doClick();
        });
        assertTrue(update.get(10, TimeUnit.SECONDS));

        // A null current version is expected to be shown as R0.0.0.
        FutureTask<Boolean> skip = inWorker(() -> UpdatePrompt.confirm(null, "R1.1.0", Arrays.asList("修复登录问题")));
        JDialog second = showing("客户端更新");
        onEdt(() -> {
            label(second, "当前客户端版本：R0.0.0");
            // Closing the window must not answer the prompt; the next event-thread block checks
            // that the dialog is still up and confirm has not returned.
            second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
        });
        onEdt(() -> {
            assertTrue(second.isShowing());
            assertFalse(skip.isDone());
            button(second, "跳过本次更新").doClick();
        });
        assertFalse(skip.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void progressShowsTenthsOfAPercentCappedAtFullOrAnIndeterminateBar() throws Exception {
        // progress returns without waiting for input, so the test thread calls it directly.
        UpdatePrompt.Progress known = UpdatePrompt.progress("下载更新", 10000L);
        JDialog dialog = showing("下载更新");
        JProgressBar bar = onEdt(() -> find(dialog, JProgressBar.class, b -> true));
        known.update(3500L);
        onEdt(() -> {
            // 3500 of 10000 is 350 in tenths of a percent, while the text shows whole percent:
            // 35%.
            assertEquals(350, bar.getValue());
            assertEquals("35%", bar.getString());
        });
        // 20000 exceeds the 10000 total, so the value is capped at 1000 and the text at 100%.
        known.update(20000L);
        onEdt(() -> {
            assertEquals(1000, bar.getValue());
            assertEquals("100%", bar.getString());
        });
        known.close();
        assertFalse(onEdt(dialog::isDisplayable));

        // A total of 0 gives an indeterminate bar whose value and text stay at zero after updates.
        UpdatePrompt.Progress unknown = UpdatePrompt.progress("未知大小", 0L);
        JDialog unknownDialog = showing("未知大小");
        JProgressBar indeterminate = onEdt(() -> find(unknownDialog, JProgressBar.class, b -> true));
        unknown.update(500L);
        onEdt(() -> {
            assertTrue(indeterminate.isIndeterminate());
            assertEquals(0, indeterminate.getValue());
            assertEquals("0%", indeterminate.getString());
        });
        unknown.close();

        // Creating a progress dialog on the event thread must return rather than block it.
        UpdatePrompt.Progress fromEdt = onEdt(() -> UpdatePrompt.progress("在事件线程上", 100L));
        assertNotNull(fromEdt);
        fromEdt.close();
    }

    @Test
    public void errorShowsTheMessageAndReturnsOnceClosed() throws Exception {
        FutureTask<Void> error = inWorker(() -> {
            UpdatePrompt.error("无法连接更新服务器");
            return null;
        });
        JDialog dialog = showing("客户端更新失败");
        onEdt(() -> {
            label(dialog, "无法连接更新服务器");
            assertFalse(error.isDone());
            // Clicks whichever button the depth-first search reaches first.
            find(dialog, AbstractButton.class, b -> true).doClick();
        });
        error.get(10, TimeUnit.SECONDS);
    }

    /**
     * get on the returned task waits for the call and rethrows its failure wrapped in
     * ExecutionException.
     */
    private static <T> FutureTask<T> inWorker(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * The FutureTask serves as the Runnable for invokeAndWait, so get afterwards returns at once
     * with the value or the exception from the event thread.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    // Waits up to ten seconds for the dialog to be shown.
    private static JDialog showing(String title) throws Exception {
        // Polls every 20 ms, reading the window list and each window's showing state on the event
        // thread.
        for (long deadline = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < deadline; Thread.sleep(20L)) {
            for (Window window : onEdt(Window::getWindows)) {
                if (window instanceof JDialog && onEdt(window::isShowing) && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
        }
        throw new AssertionError("no dialog titled " + title);
    }

    /**
     * Depth-first, pre-order search: each child is tested before its descendants, and null means
     * no match anywhere below the container.
     */
    private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void label(Container container, String text) {
        assertNotNull("no label " + text, find(container, JLabel.class, l -> text.equals(l.getText())));
    }

    private static AbstractButton button(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        assertNotNull("no button " + text, button);
        return button;
    }
}
