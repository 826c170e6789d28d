/*
 * Exercises log capture for a problem report, writing an uncaught thread exception to files, and
 * committing and rolling over the log when the service is destroyed. startHost clears
 * LoggerTracker's static instance by reflection before the base start, so no tracker state carries
 * over between tests in one JVM. read loads a whole file as UTF-8 text for the content checks.
 */
package com.cysadex.vm.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Window;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.frontend.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import starthost.Host;
import starthost.HostRunner;

/** Job 19: the log capture screen, the logging service and crash logging to file. */
@RunWith(HostRunner.class)
public class LoggingTest extends AppFlow
{
  /** On a device every start is a new process with a new tracker; here one JVM runs all tests. */
  @Override
  @Before
  public void startHost()
  {
    try
    {
      // sInstance is private, so reflection with setAccessible is needed to reach it.
      Field instance = LoggerTracker.class.getDeclaredField("sInstance");
      instance.setAccessible(true);
      // The receiver is null because the field is static; the reset comes before super.startHost
      // so the start sees no old tracker.
      instance.set(null, null);
    }
    catch (ReflectiveOperationException e)
    {
      // A failed lookup, such as a renamed field, aborts the setup instead of running with stale
      // state.
      throw new IllegalStateException(e);
    }
    super.startHost();
  }

  private static String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void problemReportCapturesTheLogs() throws Exception
  {
    // The login screen's menu leads to About, whose menu submits a problem report.
    Activity login = toLogin();
    // Invokes the options menu's About item directly; true means the item was handled.
    assertTrue(login.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.login_menu_about, 0));
    Activity about = until(login, AboutActivity.class, 10000);
    shadowOf(about).clickMenuItem(R.id.about_menu_submit_bug);

    // The log capture screen is started for its result, and finishes at once.
    ShadowActivity.IntentForResult request = shadowOf(about).getNextStartedActivityForResult();
    assertNotNull(request);
    assertEquals(GetLogActivity.class.getName(), request.intent.getComponent().getClassName());
    // The capture screen is expected to be finishing immediately after starting.
    Activity capture = Host.start(request.intent).get();
    assertTrue(capture.isFinishing());
    // Hands the capture's result code back to About with no data, as the framework would.
    shadowOf(about).receiveResult(request.intent, shadowOf(capture).getResultCode(), null);

    // The report is made from the committed log file and zipped.
    String clarify = mApp.getString(R.string.report_a_problem_clarification_dialog_message);
    // The clarification dialog appears once the report is built, so it marks the zip as written.
    assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
        && clarify.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
    // Looks in the external cache, falling back to the internal cache when there is none.
    File dir = about.getExternalCacheDir() != null ? about.getExternalCacheDir() : about.getCacheDir();
    try (ZipFile zip = new ZipFile(new File(dir, mApp.getString(R.string.about_report_file_name))))
    {
      ZipEntry log = zip.getEntry(LoggerTracker.FILE_NAME);
      assertNotNull(log);
      String logged = new String(zip.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
      // The line logged when the report is sent shows the zip holds the committed log.
      assertTrue(logged.contains("USER: Sending bug report"));
    }
  }

  @Test
  public void crashOnAnAppThreadIsWrittenToFile() throws Exception
  {
    // Nothing catches this exception, so it goes to the thread's uncaught exception handler.
    Thread worker = new Thread(() -> {
      throw new IllegalStateException("worker failed");
    }, "worker");
    worker.start();
    // The handler runs on the dying thread, so after join the files are written.
    worker.join();

    String recent = read(mApp.getFileStreamPath(LoggerTracker.UNCAUGHT_EXCEPTION_FILE_NAME));
    assertTrue(recent.contains("Uncaught exception"));
    assertTrue(recent.contains("worker failed"));
    assertTrue(read(mApp.getFileStreamPath(LoggerTracker.CRITICAL_ERROR_SAS_FILE_NAME))
        .contains("java.lang.IllegalStateException: worker failed"));
    assertTrue(read(mApp.getFileStreamPath(LoggerTracker.FILE_NAME)).contains("worker failed"));
    // A crash must also record a positive last critical error time.
    assertTrue(LoggerTracker.getInstance(mApp).getLastCriticalErrorTime() > 0);
  }

  @Test
  public void stoppingTheServiceCommitsTheLogAndABigLogRollsOver() throws Exception
  {
    File log = mApp.getFileStreamPath(LoggerTracker.FILE_NAME);
    // One byte over ROLLOVER_SIZE, zero-filled, so destroying the service must roll the file over.
    byte[] big = new byte[LoggerTracker.ROLLOVER_SIZE + 1];
    Files.write(log.toPath(), big);

    Host.service().onDestroy();
    // The backup holds exactly the oversized file's bytes, showing it was moved whole.
    assertEquals(big.length, mApp.getFileStreamPath(LoggerTracker.BACKUP_FILE_NAME).length());
    String committed = read(log);
    // The fresh log begins with the start-buffer marker and holds the destroy message.
    assertTrue(committed.startsWith("*** Start buffer ***"));
    assertTrue(committed.contains("Service destroyed"));
  }
}
