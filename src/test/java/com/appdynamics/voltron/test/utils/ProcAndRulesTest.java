/*
 * Exercises the test utilities directly against real processes, streams, rules and injectors.
 * ProcUtils runs /bin/sh commands and captures their output, and LogOutputStream turns written
 * bytes into log lines on RecordingLogger. AssertUtils checks thrown exceptions and retries.
 * BetterTemporaryFolder and ReflectionRule are applied to hand-made Statements, EnumConversionTest
 * subclasses are run through JUnitCore, and ModuleTester builds Guice injectors with Mockito
 * mocks. The only state the tests share is the TemporaryFolder rule, which gives each test a fresh
 * directory. The tests expect a Linux host with /bin/sh, true and sleep.
 */
package com.appdynamics.voltron.test.utils;

import com.appdynamics.voltron.test.utils.remote.ProcUtils;
import com.google.common.base.Charsets;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Scopes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runners.model.Statement;
import org.slf4j.helpers.MarkerIgnoringBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ProcAndRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void processRunsWithParametersEnvironmentDirectoryAndStdin() throws Exception {
        RecordingLogger logger = new RecordingLogger();
        File dir = folder.newFolder("work");
        // The shell reads one line of stdin, so "input\n" becomes $line. GREETING comes from envp
        // and pwd from the working directory, which gives "input hi <dir>" on stdout, "oops" on
        // stderr and exit code 3. The assertions show that stdout is both captured in Output and
        // copied to the logging stream.
        ProcUtils.Output output = ProcUtils.builder()
                .setCmd(new String[]{"/bin/sh", "-c"})
                .setCmdParameters(new String[]{"read line; echo \"$line $GREETING $(pwd)\"; echo oops >&2; exit 3"})
                .setEnvp(new String[]{"GREETING=hi"})
                .setWorkingDir(dir.getAbsolutePath())
                .setStdin("input\n".getBytes(Charsets.UTF_8))
                .setStdoutOutputStream(new LogOutputStream(logger, LogLevel.INFO, "[out] "))
                .build()
                .runAndReturnOutput(10_000);
        // The canonical path is compared because pwd prints the resolved directory, which can
        // differ from the absolute path when the temporary folder lies under a symbolic link.
        assertEquals("input hi " + dir.getCanonicalPath() + "\n", output.getStdout());
        assertEquals("oops\n", output.getStderr());
        assertEquals(3, output.getRetVal());
        // The logged line carries the "[out] " prefix but not the trailing newline, so the stream
        // logs whole lines with the terminator stripped.
        assertEquals("[out] input hi " + dir.getCanonicalPath(), logger.lines.get(0));

        // runInBackground gives an object whose get() waits for the process to exit; true exits
        // with 0.
        assertEquals(0, ProcUtils.builder().setCmd(new String[]{"true"}).build().runInBackground().get().getRetVal());
        // The Process comes back while sleep 30 is still running, so the call does not wait for
        // exit, and the test destroys it so the sleep does not outlive the test.
        Process process = ProcUtils.builder().setCmd(new String[]{"sleep", "30"}).build().runAndReturnProcessStructure(5000);
        assertTrue(process.isAlive());
        process.destroy();
    }

    @Test
    public void timedOutProcessIsDestroyed() throws Exception {
        File marker = new File(folder.getRoot(), "marker");
        try {
            // The shell creates the marker only after one second, well past the 200 ms timeout,
            // and then sleeps on.
            ProcUtils.builder().setCmd(new String[]{"/bin/sh", "-c", "sleep 1; touch " + marker + "; sleep 30"})
                    .build().runAndReturnOutput(200);
            fail();
        } catch (TimeoutException expected) {
        }
        // Waiting two seconds and then finding no marker shows that the timeout killed the shell,
        // rather than just stopping waiting for it.
        Thread.sleep(2000);
        assertFalse(marker.exists());
    }

    @Test
    public void logLevelsWriteOnlyWhenEnabled() throws Exception {
        // RecordingLogger has debug disabled, so the DEBUG stream records nothing and only the
        // WARN stream, prefixed "> ", reaches the lists.
        RecordingLogger logger = new RecordingLogger();
        try (LogOutputStream debug = new LogOutputStream(logger, LogLevel.DEBUG);
             LogOutputStream warn = new LogOutputStream(logger, LogLevel.WARN, "> ")) {
            debug.write("hidden\n".getBytes(Charsets.UTF_8));
            // "\r\n" ends the first line, and the unterminated "two" is still logged once
            // try-with-resources closes the stream.
            warn.write("one\r\ntwo".getBytes(Charsets.UTF_8));
        }
        // Exactly two lines means "\r\n" counts as one terminator and yields no empty line between
        // them.
        assertEquals(2, logger.lines.size());
        assertEquals("> one", logger.lines.get(0));
        assertEquals("> two", logger.lines.get(1));
        assertEquals(LogLevel.WARN, logger.levels.get(0));
    }

    /**
     * Greeter is the mocked type in both the argument-matcher check and the Guice injection test.
     */
    interface Greeter {
        String greet(Object who);
    }

    @Test
    public void assertionHelpers() {
        // assertThrows runs the Runnable and returns the exception typed as the expected class, so
        // its message can be checked.
        IllegalStateException thrown = AssertUtils.assertThrows(IllegalStateException.class, new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("x");
            }
        });
        assertEquals("x", thrown.getMessage());
        try {
            // A Runnable that throws nothing makes assertThrows fail with an AssertionError.
            AssertUtils.assertThrows(IllegalStateException.class, new Runnable() {
                @Override
                public void run() {
                }
            });
            fail();
        } catch (AssertionError expected) {
        }

        final AtomicInteger calls = new AtomicInteger();
        long start = System.currentTimeMillis();
        // Calls 1 and 2 throw IllegalStateException and call 3 returns, so tryTillSuccess retries
        // past that type and returns "done" after exactly 3 calls. The elapsed-time check shows
        // the run took at least 300 ms with these arguments.
        String result = AssertUtils.tryTillSuccess(IllegalStateException.class, 5, 10, 300, new Callable<String>() {
            @Override
            public String call() {
                if (calls.incrementAndGet() < 3) {
                    throw new IllegalStateException("not yet");
                }
                return "done";
            }
        });
        assertEquals("done", result);
        assertEquals(3, calls.get());
        assertTrue(System.currentTimeMillis() - start >= 300);
        try {
            // When every attempt throws, the attempt's own exception escapes unchanged rather than
            // wrapped.
            AssertUtils.tryTillSuccess(IllegalStateException.class, 2, 1, new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("never");
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertEquals("never", e.getMessage());
        }

        calls.set(0);
        try {
            // tryTillFailure repeats the Runnable until it throws. Call 2 throws here, so it stops
            // after 2 calls and rethrows a RuntimeException whose cause is the original exception.
            AssertUtils.tryTillFailure(5, 1, new Runnable() {
                @Override
                public void run() {
                    if (calls.incrementAndGet() == 2) {
                        throw new IllegalArgumentException("failed");
                    }
                }
            });
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            assertEquals(2, calls.get());
        }

        Greeter greeter = mock(Greeter.class);
        // instanceOf acts as a Mockito argument matcher: a String argument returns "text", while
        // an Integer matches no stub and gets the default null.
        when(greeter.greet(AssertUtils.instanceOf(String.class))).thenReturn("text");
        assertEquals("text", greeter.greet("a"));
        assertEquals(null, greeter.greet(1));
    }

    @Test
    public void temporaryFolderIsRemovedOnlyWithCleanUp() throws Throwable {
        final File parent = folder.getRoot();
        final List<File> roots = new ArrayList<>();
        // The first rule has no withCleanUp and must keep its directory; the second must delete
        // its directory after the statement runs. Both are placed under this test's own temporary
        // root.
        for (final BetterTemporaryFolder rule : new BetterTemporaryFolder[]{
                new BetterTemporaryFolder("kept", parent.getPath()),
                new BetterTemporaryFolder("removed", parent.getPath()).withCleanUp()}) {
            // apply wraps the statement. Evaluating the wrapper creates the root before evaluate
            // runs and, for the cleanup rule, removes it afterwards.
            rule.apply(new Statement() {
                @Override
                public void evaluate() {
                    assertTrue(rule.getRoot().isDirectory());
                    roots.add(rule.getRoot());
                }
            }, Description.createTestDescription(ProcAndRulesTest.class, "method")).evaluate();
        }
        // The root is named from the Description and the rule's name:
        // parent/ProcAndRulesTest/method-kept- followed by a unique suffix.
        assertTrue(roots.get(0).getPath().startsWith(new File(parent, "ProcAndRulesTest/method-kept-").getPath()));
        assertTrue(roots.get(0).isDirectory());
        assertFalse(roots.get(1).exists());
    }

    static class Base {
        /**
         * The private field sits in the superclass, so setField on a Child must search up the
         * class hierarchy to find it.
         */
        private String name = "original";
    }

    static class Child extends Base {
    }

    @Test
    public void reflectionRuleRestoresFields() throws Throwable {
        final Child child = new Child();
        final ReflectionRule rule = new ReflectionRule();
        rule.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Setting the field twice checks that the rule restores the value from before the
                // first change, not the one before the last.
                rule.setField(child, "name", "first");
                rule.setField(child, "name", "second");
                assertEquals("second", ((Base) child).name);
            }
        }, Description.EMPTY).evaluate();
        // Once evaluate returns, the rule has put back "original".
        assertEquals("original", ((Base) child).name);
    }

    /**
     * Wide has a constant for every Source constant, while Narrow lacks B.
     */
    enum Source { A, B }

    enum Wide { A, B, C }

    enum Narrow { A }

    /**
     * The subclasses are public static so JUnitCore can instantiate them and run the tests they
     * inherit from EnumConversionTest.
     */
    public static class CompleteConversion extends EnumConversionTest<Source, Wide> {
        public CompleteConversion() {
            super(Source.class, Wide.class);
        }
    }

    public static class MissingConversion extends EnumConversionTest<Source, Narrow> {
        public MissingConversion() {
            super(Source.class, Narrow.class);
        }
    }

    @Test
    public void enumConversionFailsForAMissingConstant() {
        // A complete mapping passes, while the missing B gives exactly one failure whose message
        // begins "Could not convert B".
        assertTrue(JUnitCore.runClasses(CompleteConversion.class).wasSuccessful());
        Result result = JUnitCore.runClasses(MissingConversion.class);
        assertEquals(1, result.getFailureCount());
        assertTrue(result.getFailures().get(0).getMessage(), result.getFailures().get(0).getMessage().startsWith("Could not convert B"));
    }

    static class Service {
        /**
         * The Greeter field is injected, yet the target module binds only Service, so the binding
         * has to come from the tester's mock.
         */
        @Inject
        Greeter greeter;
    }

    @Test
    public void moduleTesterChecksSingletonsAndMocks() {
        AbstractModule target = new AbstractModule() {
            @Override
            protected void configure() {
                bind(Service.class).in(Scopes.SINGLETON);
            }
        };
        // addMock binds Greeter to a Mockito mock, so the injected greeter can be stubbed and
        // verified below.
        ModuleTester tester = ModuleTester.builder().addMock(Greeter.class).build();
        // Service is bound in singleton scope, so SHOULD_BE_SINGLETON passes and
        // SHOULD_NOT_BE_SINGLETON raises an AssertionError.
        Service service = tester.testInject(target, Service.class, ModuleTester.SHOULD_BE_SINGLETON);
        when(service.greeter.greet("x")).thenReturn("mocked");
        assertEquals("mocked", service.greeter.greet("x"));
        verify(service.greeter).greet("x");
        try {
            tester.testInject(target, Service.class, ModuleTester.SHOULD_NOT_BE_SINGLETON);
            fail();
        } catch (AssertionError expected) {
        }

        final Greeter real = mock(Greeter.class);
        AbstractModule withGreeter = new AbstractModule() {
            @Override
            protected void configure() {
                bind(Greeter.class).toInstance(real);
            }
        };
        // overrideWithMock replaces the module's own Greeter binding, so the injector returns a
        // mock and not real. The plain buildInjector below keeps the module's binding and returns
        // the very same instance.
        Greeter overridden = ModuleTester.builder().overrideWithMock(Greeter.class).build()
                .buildinjectorWithOverridingModule(withGreeter).getInstance(Greeter.class);
        assertNotSame(real, overridden);
        assertSame(real, ModuleTester.builder().build().buildInjector(withGreeter).getInstance(Greeter.class));
    }

    @Test
    public void windowsTerminatorRefusesOnLinux() throws Exception {
        try {
            // On this Linux host the Windows terminator refuses with a RuntimeException naming the
            // operating system. The started true process only supplies an argument.
            new WindowsProcessTreeTerminator().terminateProcess(new ProcessBuilder("true").start());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Not supported - Linux", e.getMessage());
        }
    }

    /**
     * A logger whose INFO and higher levels are enabled, keeping what is written at them.
     */
    static class RecordingLogger extends MarkerIgnoringBase {
        /**
         * lines and levels are parallel lists: entry i of each comes from the same logging call.
         */
        final List<String> lines = new ArrayList<>();
        final List<LogLevel> levels = new ArrayList<>();

        private void add(LogLevel level, String msg) {
            levels.add(level);
            lines.add(msg);
        }

        /**
         * Only the single-message info, warn and error methods record anything. The format,
         * argument and throwable overloads, and every trace and debug call, do nothing.
         */
        @Override public boolean isTraceEnabled() { return false; }
        @Override public void trace(String msg) { }
        @Override public void trace(String format, Object arg) { }
        @Override public void trace(String format, Object arg1, Object arg2) { }
        @Override public void trace(String format, Object... arguments) { }
        @Override public void trace(String msg, Throwable t) { }
        @Override public boolean isDebugEnabled() { return false; }
        @Override public void debug(String msg) { }
        @Override public void debug(String format, Object arg) { }
        @Override public void debug(String format, Object arg1, Object arg2) { }
        @Override public void debug(String format, Object... arguments) { }
        @Override public void debug(String msg, Throwable t) { }
        @Override public boolean isInfoEnabled() { return true; }
        @Override public void info(String msg) { add(LogLevel.INFO, msg); }
        @Override public void info(String format, Object arg) { }
        @Override public void info(String format, Object arg1, Object arg2) { }
        @Override public void info(String format, Object... arguments) { }
        @Override public void info(String msg, Throwable t) { }
        @Override public boolean isWarnEnabled() { return true; }
        @Override public void warn(String msg) { add(LogLevel.WARN, msg); }
        @Override public void warn(String format, Object arg) { }
        @Override public void warn(String format, Object... arguments) { }
        @Override public void warn(String format, Object arg1, Object arg2) { }
        @Override public void warn(String msg, Throwable t) { }
        @Override public boolean isErrorEnabled() { return true; }
        @Override public void error(String msg) { add(LogLevel.ERROR, msg); }
        @Override public void error(String format, Object arg) { }
        @Override public void error(String format, Object arg1, Object arg2) { }
        @Override public void error(String format, Object... arguments) { }
        @Override public void error(String msg, Throwable t) { }
    }
}
