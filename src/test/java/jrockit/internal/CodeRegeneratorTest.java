package jrockit.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeRegeneratorTest {

	static void hot(int i) {
	}

	static void cold() {
	}

	@Test
	void mainRegeneratesTheOptfilesMethods(@TempDir Path dir) throws Exception {
		Path optfile = Files.writeString(dir.resolve("opt"), String.join("\n",
				"+ jrockit.internal.CodeRegeneratorTest.hot(I)V",
				"- jrockit.internal.CodeRegeneratorTest:hot(I)V",
				"A jrockit.internal.CodeRegeneratorTest.hot(I)V", ""));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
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
	void generateMethodAsksForTheLevel() throws Exception {
		assertTrue(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 2));
		assertFalse(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 2));
		assertTrue(CodeRegenerator.generateMethod("jrockit.internal.CodeRegeneratorTest", "cold", "()V", 0));
	}
}
