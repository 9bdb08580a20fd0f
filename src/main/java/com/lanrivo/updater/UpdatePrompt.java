/*
 * Shows the updater's Swing dialogs: a modal prompt that lists changelog lines and asks whether to
 * update, an error message box, and a non-modal download progress window. Each dialog is built
 * through runAndWait, so a caller on any thread blocks until that code has run on the event
 * dispatch thread; for the prompt, that means until the user presses a button. The progress
 * factory returns a Progress handle whose update and close calls queue work back onto the event
 * thread. Close must be called when the download ends, because the window ignores its own close
 * button.
 */
package com.lanrivo.updater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

final class UpdatePrompt {
    private UpdatePrompt() {
    }

    static boolean confirm(String currentVersion, String latestVersion, List<String> lines) {
        // A one-element array lets the button listener set the answer from inside the lambda. It
        // stays false unless the update button is pressed, and the window's close button is
        // disabled, so only the two buttons end the dialog.
        final boolean[] result = new boolean[] { false };
        runAndWait(() -> {
            try {
                // If the system look and feel cannot be set, the dialog keeps the default one.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Throwable ignored) {
            }
            JDialog dialog = new JDialog();
            dialog.setTitle("客户端更新");
            dialog.setModal(true);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            JPanel panel = new JPanel(new BorderLayout(8, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));

            JPanel header = new JPanel(new GridLayout(2, 1, 2, 2));
            // A null or empty current version is shown as R0.0.0.
            JLabel currentLabel = new JLabel("当前客户端版本：" + (currentVersion == null || currentVersion.isEmpty() ? "R0.0.0" : currentVersion));
            JLabel latestLabel = new JLabel("最新版本：" + latestVersion);
            Font font = currentLabel.getFont().deriveFont(Font.BOLD, currentLabel.getFont().getSize2D() + 1f);
            latestLabel.setFont(font);
            header.add(currentLabel);
            header.add(latestLabel);
            panel.add(header, BorderLayout.NORTH);

            JTextArea area = new JTextArea(10, 46);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            StringBuilder text = new StringBuilder();
            // Each changelog entry becomes one line of the text area; an empty list leaves the
            // area blank.
            for (String line : lines) {
                text.append(line).append('\n');
            }
            area.setText(text.toString());
            // Moving the caret back to 0 makes the scroll pane open at the top of the log rather
            // than at its end.
            area.setCaretPosition(0);
            JScrollPane scrollPane = new JScrollPane(area);
            scrollPane.setBorder(BorderFactory.createTitledBorder("更新日志"));
            panel.add(scrollPane, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            JButton update = new JButton("立即更新");
            JButton skip = new JButton("跳过本次更新");
            update.addActionListener(e -> {
                result[0] = true;
                dialog.dispose();
            });
            skip.addActionListener(e -> dialog.dispose());
            buttons.add(skip);
            buttons.add(update);
            panel.add(buttons, BorderLayout.SOUTH);

            dialog.setContentPane(panel);
            dialog.pack();
            dialog.setMinimumSize(new Dimension(520, 380));
            dialog.setLocationRelativeTo(null);
            dialog.setAlwaysOnTop(true);
            // Bring the dialog to the front shortly after it has been shown
            Timer focusTimer = new Timer(600, e -> {
                dialog.toFront();
                dialog.requestFocus();
            });
            focusTimer.setRepeats(false);
            focusTimer.start();
            // For a modal dialog this call returns only after dispose, so confirm cannot return
            // before a button is pressed.
            dialog.setVisible(true);
        });
        // If runAndWait swallowed an exception, the answer is still false.
        return result[0];
    }

    static void error(String message) {
        runAndWait(() -> JOptionPane.showMessageDialog(null, message, "客户端更新失败", JOptionPane.ERROR_MESSAGE));
    }

    static Progress progress(String title, long totalBytes) {
        final Progress[] progress = new Progress[1];
        runAndWait(() -> {
            JDialog dialog = new JDialog();
            dialog.setTitle(title);
            dialog.setModal(false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JProgressBar bar = new JProgressBar(0, 100);
            bar.setStringPainted(true);
            bar.setPreferredSize(new Dimension(420, 24));
            // With a known size, a maximum of 1000 gives tenths of a percent. A size of zero or
            // less shows an animated bar instead, and update then leaves it unchanged.
            if (totalBytes > 0L) {
                bar.setMaximum(1000);
            } else {
                bar.setIndeterminate(true);
            }
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            panel.add(new JLabel("正在下载并校验更新包，请稍候..."), BorderLayout.NORTH);
            panel.add(bar, BorderLayout.CENTER);
            dialog.setContentPane(panel);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            // The dialog is not modal, so setVisible returns at once. If the invocation fails,
            // progress returns null.
            progress[0] = new Progress(dialog, bar, totalBytes);
        });
        return progress[0];
    }

    static final class Progress {
        private final JDialog dialog;
        private final JProgressBar bar;
        private final long totalBytes;

        private Progress(JDialog dialog, JProgressBar bar, long totalBytes) {
            this.dialog = dialog;
            this.bar = bar;
            this.totalBytes = totalBytes;
        }

        void update(long downloadedBytes) {
            SwingUtilities.invokeLater(() -> {
                if (totalBytes > 0L) {
                    // For example, a total of 2,000,000 bytes with 500,000 downloaded gives
                    // 500,000 * 1000 / 2,000,000 = 250, shown as "25%". Math.min keeps the value
                    // at 1000 if the downloaded count exceeds the total.
                    int value = (int) Math.min(1000L, downloadedBytes * 1000L / totalBytes);
                    bar.setValue(value);
                    bar.setString((value / 10) + "%");
                }
            });
        }

        void close() {
            // The dispose call is queued behind any pending updates, so it runs after them.
            SwingUtilities.invokeLater(dialog::dispose);
        }
    }

    private static void runAndWait(Runnable action) {
        // On the event thread invokeAndWait would throw, so the action runs directly instead.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            // Errors from the action and interrupts are swallowed, so the caller continues with
            // whatever result holder it prepared.
            SwingUtilities.invokeAndWait(action);
        } catch (Throwable ignored) {
        }
    }
}
