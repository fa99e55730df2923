/*
 * Handles uncaught exceptions by appending a crash report to a log file named after the day,
 * inside CrashLog in the app's files directory. Each report holds the stack trace, thread details
 * and, when enabled, a logcat dump. The report is then passed to an optional callback. init() must
 * supply a context before a crash arrives, because the directory comes from it. Each save first
 * deletes the single file dated cacheDays before today.
 */
package com.zalbera.sdk.crashhandler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PeanutUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Both methods are called for each crash: first with the thread and throwable, then with the
     * message and the full trace text.
     */
    public interface OnExceptionCaught {
        void OnCaught(String message, String content);
        void OnCaught(Thread t, Throwable e);
    }

    private static final String[] COMMAND_READ = {"logcat", "-d", "-v", "time"};
    private static final String[] COMMAND_CLEAR = {"logcat", "-c"};
    private int cacheDays = 3; //默认缓存3天

    /**
     * When false, the logcat section of the report holds "DISABLED" instead of a dump.
     */
    private boolean LogcatEnabled = false;
    private Context context;
    private OnExceptionCaught onExceptionCaught;

    public void setLogcatEnabled(boolean enabled) {
        LogcatEnabled = enabled;
    }

    public void setCacheDays(int days) {
        cacheDays = days;
    }

    public void setOnExceptionCaught(OnExceptionCaught onExceptionCaught) {
        this.onExceptionCaught = onExceptionCaught;
    }

    /**
     * The file is written before the callback runs, so the report is kept even if the callback
     * throws. getLocalizedMessage may be null.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        save2Files(t, e);
        if (onExceptionCaught != null) {
            onExceptionCaught.OnCaught(t, e);
            onExceptionCaught.OnCaught(e.getLocalizedMessage(), getString(e));
        }
    }

    /**
     * With no context set, save2Files throws a NullPointerException, which its IOException catch
     * does not handle.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * The stack trace, which already lists each nested cause once ("Caused by:").
     */
    private String getString(Throwable e) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        // printStackTrace writes the whole trace into the in-memory writer, which toString then
        // returns.
        e.printStackTrace(mPrintWriter);
        mPrintWriter.close();
        return mStringWriter.toString();
    }

    /**
     * Returns an empty string for a null thread, and leaves out the group line when the thread has
     * no group.
     */
    private String getThread(Thread t) {
        StringBuilder sb = new StringBuilder();
        if (t != null) {
            sb.append("id="); sb.append(t.getId()); sb.append("\n");
            sb.append("name="); sb.append(t.getName()); sb.append("\n");
            sb.append("priority="); sb.append(t.getPriority()); sb.append("\n");
            if (t.getThreadGroup() != null) {
                sb.append("groupName="); sb.append(t.getThreadGroup().getName()); sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Reads the logcat output until end of stream and decodes it with the platform default
     * charset. It then clears the log buffer so the next report does not repeat these lines. Any
     * IOException yields "NONE".
     */
    private String getLogcat() {
        if (!LogcatEnabled) {
            return "DISABLED";
        }
        try {
            Process process = Runtime.getRuntime().exec(COMMAND_READ);

            InputStream is = process.getInputStream();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            Runtime.getRuntime().exec(COMMAND_CLEAR);

            return new String(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "NONE";
        }
    }

    /**
     * mkdirs and delete ignore their results, so an existing directory or an absent old file is
     * harmless. The file is opened in append mode, so several crashes on one day build up in one
     * file.
     */
    private void save2Files(Thread t, Throwable e) {
        try {
            File fileRoot = new File(context.getFilesDir() + "/CrashLog");
            fileRoot.mkdirs();

            File deleteFile = new File(context.getFilesDir() + "/CrashLog/" + getDeleteFileName());
            deleteFile.delete();

            //生成文件
            try (FileOutputStream fileOutputStream = new FileOutputStream(context.getFilesDir() + "/CrashLog/" + getTodayFileName(), true);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8")) {
                outputStreamWriter.write(
                        "\n\r" + "<==========CRASH==========>" +
                        "\n\r" + getString(e) +
                        "\n\r" + "==========THREAD==========" +
                        "\n\r" + getThread(t) +
                        "\n\r" + "==========LOGCAT==========" +
                        "\n\r" + getLogcat() + "\n\r");
                outputStreamWriter.flush();
                fileOutputStream.flush();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private String getTodayFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String date = sdf.format(new Date());
        return  date + ".log";
    }

    /**
     * Only the one day exactly cacheDays back is removed, so files from days that had no
     * crash-time cleanup stay. With cacheDays 0, today's file is deleted before the append,
     * leaving only the latest report. A negative value names a future day.
     */
    private String getDeleteFileName() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, cacheDays * -1);
        date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String dateString = sdf.format(date);
        return  dateString + ".log";
    }
}
