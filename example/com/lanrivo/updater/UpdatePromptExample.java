/*
 * Drives the update prompt from the command line, taking the current and latest versions, then a
 * package URL and any changelog lines. If the user accepts, it streams the URL in 8192-byte chunks
 * and passes the running byte count to a progress dialog, which it closes however the read ends.
 * I/O failures are reported through the error dialog.
 */
package com.lanrivo.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

// Plays the updater's caller: asks to update, then reads PACKAGE_URL behind the progress dialog.
final class UpdatePromptExample {
    public static void main(String[] args) {
        // With fewer than three arguments it exits with status 2; exactly three arguments is valid
        // and gives an empty changelog.
        if (args.length < 3) {
            System.err.println("usage: UpdatePromptExample CURRENT LATEST PACKAGE_URL [CHANGELOG_LINE...]");
            System.exit(2);
        }
        // The changelog lines are the arguments after the package URL, so subList(3, args.length)
        // yields an empty list when there are none.
        if (!UpdatePrompt.confirm(args[0], args[1], Arrays.asList(args).subList(3, args.length))) {
            System.out.println("Update skipped");
            return;
        }
        try {
            URLConnection connection = new URL(args[2]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // getContentLengthLong returns -1 when the server sends no length.
                UpdatePrompt.Progress progress = UpdatePrompt.progress("正在下载更新", connection.getContentLengthLong());
                long read = 0L;
                try {
                    byte[] buffer = new byte[8192];
                    // The loop ends once read returns -1 at end of stream; the condition also
                    // stops it on 0.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        read += n;
                        progress.update(read);
                    }
                } finally {
                    // The dialog is closed even when read throws; that IOException then reaches
                    // the catch below.
                    progress.close();
                }
                System.out.println("Read " + read + " bytes");
            }
        } catch (IOException e) {
            UpdatePrompt.error(e.getMessage());
        }
    }
}
