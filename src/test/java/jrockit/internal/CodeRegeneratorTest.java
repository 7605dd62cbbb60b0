/*
 * Runs CodeRegenerator on optfiles written to a temporary directory and checks what it prints. One
 * run happens in this JVM with System.out captured. The other runs in a separate JVM, because main
 * exits the process at a method it cannot find. generateMethod is also called directly, once per
 * level.
 */
package jrockit.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeRegeneratorTest {

	/**
	 * Empty targets named by the optfiles and by generateMethod.
	 */
	static void hot(int i) {
	}

	static void cold() {
	}

	@Test
	void mainRegeneratesTheOptfilesMethods(@TempDir Path dir) throws Exception {
		// Three lines in different forms. The output must report one incorrect specification and a
		// total of 2 methods.
		Path optfile = Files.writeString(dir.resolve("opt"), String.join("\n",
				"+ jrockit.internal.CodeRegeneratorTest.hot(I)V",
				"- jrockit.internal.CodeRegeneratorTest:hot(I)V",
				"A jrockit.internal.CodeRegeneratorTest.hot(I)V", ""));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer and restored in finally, so a failure
		// cannot leave output redirected.
		System.setOut(new PrintStream(buf, true));
		try {
			CodeRegenerator.main(new String[] { optfile.toString(), "-quiet", "-times", "2" });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.contains("\tIncorrect method specification"), printed);
		assertTrue(printed.contains("Total methods: 2"), printed);
	}

	@Test
	void mainRegeneratesOnlyTheDescribedMethodAndStopsAtAMissingOne(@TempDir Path dir) throws Exception {
		// Two real overloads of Math.max, then a method String does not have.
		Path optfile = Files.writeString(dir.resolve("opt"), String.join("\n",
				"+ java.lang.Math.max(II)I", "+ java.lang.Math.max(JJ)J", "+ java.lang.String.noSuchMethod()V", ""));
		// main exits the process at a missing method, so it runs in a JVM of its own, started as this one was
		ProcessBuilder program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// The child gets this JVM's input arguments and classpath.
		program.command().addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		program.command().addAll(java.util.List.of("-cp", System.getProperty("java.class.path"),
				CodeRegenerator.class.getName(), optfile.toString()));
		Process run = program.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// All of standard output is read until the child closes it, and only then is the exit
		// status awaited.
		String printed = new String(run.getInputStream().readAllBytes());
		// The missing method makes the child exit with status 1.
		assertEquals(1, run.waitFor(), printed);
		// split with -1 keeps a trailing empty piece, so pieces minus one counts the " ms\n"
		// endings. "a ms\nb ms\n" gives 3 pieces and a count of 2, one per Math.max overload.
		assertEquals(2, printed.split(" ms\n", -1).length - 1, printed);
		// The output must end with the missing method's line followed by the failure message.
		assertTrue(printed.endsWith("noSuchMethod()V\n\tFailed to find method\n"), printed);
	}

	@Test
	void generateMethodAsksForTheLevel() throws Exception {
		// Asking for level 2 succeeds the first time and returns false when repeated. Level 0 then
		// succeeds.
		assertTrue(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 2));
		assertFalse(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 2));
		assertTrue(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 0));
	}
}
