package com.lanrivo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        FutureTask<Boolean> update = inWorker(() -> UpdatePrompt.confirm("R1.0.0", "R1.1.0", Arrays.asList("修复登录问题", "优化下载速度")));
        JDialog dialog = showing("客户端更新");
        onEdt(() -> {
            assertTrue(labels(dialog).containsAll(Arrays.asList("当前客户端版本：R1.0.0", "最新版本：R1.1.0")));
            JTextArea area = (JTextArea) find(dialog, JTextArea.class);
            assertEquals("修复登录问题\n优化下载速度\n", area.getText());
            assertEquals(0, area.getCaretPosition());
            button(dialog, "立即更新").doClick();
            return null;
        });
        assertTrue(update.get(10, TimeUnit.SECONDS));

        FutureTask<Boolean> skip = inWorker(() -> UpdatePrompt.confirm(null, "R1.1.0", Arrays.asList("修复登录问题")));
        JDialog second = showing("客户端更新");
        onEdt(() -> {
            assertTrue(labels(second).contains("当前客户端版本：R0.0.0"));
            second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        onEdt(() -> {
            assertTrue(second.isShowing());
            assertFalse(skip.isDone());
            button(second, "跳过本次更新").doClick();
            return null;
        });
        assertFalse(skip.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void progressShowsTenthsOfAPercentCappedAtFullOrAnIndeterminateBar() throws Exception {
        UpdatePrompt.Progress known = UpdatePrompt.progress("下载更新", 10000L);
        JDialog dialog = showing("下载更新");
        JProgressBar bar = onEdt(() -> (JProgressBar) find(dialog, JProgressBar.class));
        known.update(3500L);
        onEdt(() -> {
            assertEquals(350, bar.getValue());
            assertEquals("35%", bar.getString());
            return null;
        });
        known.update(20000L);
        onEdt(() -> {
            assertEquals(1000, bar.getValue());
            assertEquals("100%", bar.getString());
            return null;
        });
        known.close();
        assertFalse(onEdt(dialog::isDisplayable));

        UpdatePrompt.Progress unknown = UpdatePrompt.progress("未知大小", 0L);
        JDialog unknownDialog = showing("未知大小");
        JProgressBar indeterminate = onEdt(() -> (JProgressBar) find(unknownDialog, JProgressBar.class));
        unknown.update(500L);
        onEdt(() -> {
            assertTrue(indeterminate.isIndeterminate());
            assertEquals(0, indeterminate.getValue());
            assertEquals("0%", indeterminate.getString());
            return null;
        });
        unknown.close();

        UpdatePrompt.Progress onEdt = onEdt(() -> UpdatePrompt.progress("在事件线程上", 100L));
        assertNotNull(onEdt);
        onEdt.close();
    }

    @Test
    public void errorShowsTheMessageAndReturnsOnceClosed() throws Exception {
        FutureTask<Void> error = inWorker(() -> {
            UpdatePrompt.error("无法连接更新服务器");
            return null;
        });
        JDialog dialog = showing("客户端更新失败");
        onEdt(() -> {
            assertTrue(labels(dialog).contains("无法连接更新服务器"));
            assertFalse(error.isDone());
            ((AbstractButton) find(dialog, AbstractButton.class)).doClick();
            return null;
        });
        error.get(10, TimeUnit.SECONDS);
    }

    private static <T> FutureTask<T> inWorker(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static JDialog showing(String title) throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            JDialog found = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                        return (JDialog) window;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(20L);
        }
        throw new AssertionError("no dialog titled " + title);
    }

    private static List<Component> all(Container container) {
        List<Component> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            found.add(child);
            if (child instanceof Container) {
                found.addAll(all((Container) child));
            }
        }
        return found;
    }

    private static Component find(Container container, Class<?> type) {
        return all(container).stream().filter(type::isInstance).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        all(container).stream().filter(c -> c instanceof JLabel).forEach(c -> texts.add(((JLabel) c).getText()));
        return texts;
    }

    private static AbstractButton button(Container container, String text) {
        return (AbstractButton) all(container).stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                .findFirst().orElseThrow(AssertionError::new);
    }
}
