package sytavik.hosttest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the in-host JUnit tests once the workbench is up (fragment.xml, org.eclipse.ui.startup),
 * writes one line per test to {@code <workspace>/host-test-results.txt} ("PASS name" or
 * "FAIL name" followed by the indented trace), then closes the workbench. host/test.sh reads it.
 */
public class HostTestRunner implements IStartup {

	/** The test classes, run in this order: one line per class. */
	static final Class<?>[] TESTS = {
			ActivatorConsoleTest.class,
			NaturaTest.class,
			BuilderTest.class,
			LlibreriesTest.class,
			EditorTest.class,
			EntornsTest.class,
			CapaWebTest.class,
			PaginesServeisTest.class,
			AjudaTest.class,
			PropietatsTest.class,
			AssistentProjecteTest.class,
			FinestresServeisTest.class,
	};

	@Override
	public void earlyStartup() {
		// own thread: the other early start-ups (the plug-in's own) go on meanwhile
		new Thread(this::runAndClose, "sytaVik host tests").start();
	}

	private void runAndClose() {
		StringBuilder out = new StringBuilder();
		try {
			Job.getJobManager().join("earlyStartup", null); // Workbench.EARLY_STARTUP_FAMILY
			JUnitCore junit = new JUnitCore();
			junit.addListener(new RunListener() {
				private boolean failed;

				@Override
				public void testStarted(Description d) {
					failed = false;
				}

				@Override
				public void testFailure(Failure f) {
					failed = true;
					out.append("FAIL ").append(f.getTestHeader()).append('\n')
							.append(f.getTrace().replaceAll("(?m)^", "  ").stripTrailing()).append('\n');
				}

				@Override
				public void testFinished(Description d) {
					if (!failed) {
						out.append("PASS ").append(d.getDisplayName()).append('\n');
					}
				}
			});
			junit.run(TESTS);
		} catch (Throwable e) {
			out.append("FAIL ").append(getClass().getName()).append(": ").append(e).append('\n');
		} finally {
			write(out.toString());
			IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.getDisplay().asyncExec(workbench::close);
		}
	}

	private static void write(String text) {
		try {
			Path dir = Paths.get(Platform.getInstanceLocation().getURL().getPath());
			Path tmp = Files.writeString(dir.resolve("host-test-results.tmp"), text, StandardCharsets.UTF_8);
			Files.move(tmp, dir.resolve("host-test-results.txt"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
