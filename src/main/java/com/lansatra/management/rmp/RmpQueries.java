/*
 * Maps four-letter protocol codes to handlers for a JVM management server, filling three static
 * registries once when the class loads: queries that answer with a string, commands that answer
 * with a success flag, and names accepted only as subscription types. The static initializer first
 * looks up the optional diagnostic commands for recording and memory-leak detection, storing null
 * for any that are unavailable, and hands them to the init methods that register handlers needing
 * them. At run time executeQuery and getQueryResult look a code up in the query map,
 * executeRmpCommand looks one up in the command map, and subscribedAspectExists checks the query
 * map and the subscription list. Most handlers fetch RmpServer.getJVM() on each call rather than
 * caching it.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.CPU;
import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.GarbageCollectionStrategyToolkit;
import com.lansatra.common.util.GarbageCollectorStrategyWrapper;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.NativeToolkit;
import com.lansatra.common.util.Print;
import com.lansatra.common.util.ReflectionToolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static-only holder: the private constructor blocks instances and all state lives in the three
 * registries below.
 */
public final class RmpQueries {
	/**
	 * Query code to RmpQuery handler; filled only by the static initializer and shared through
	 * getQueries.
	 */
	private static Map m_queries = new HashMap();
	/**
	 * Command code to RmpCommand handler; kept separate from the query map, so one code such as
	 * EJRA can be both a query and a command.
	 */
	private static Map m_commands = new HashMap();
	private static List m_subscriptionTypes = new LinkedList();

	static {
		// Each lookup below turns NotAvailableException into null, so class loading succeeds on a
		// JVM lacking these commands and the handlers capturing them must cope with null.
		DiagnosticCommand dc = RmpServer.getJVM().getDiagnosticCommand();

		DiagnosticCommand.Command memleakCmd;
		DiagnosticCommand.Command startJraCmd;
		DiagnosticCommand.Command stopJraCmd;
		try {
			memleakCmd = dc.getCommand("memleakserver");
		} catch (com.bea.jvm.NotAvailableException e) {
			memleakCmd = null;
		}

		// Falls back to the older command name "jrarecording" when "startjrarecording" is
		// unavailable; null only if both are missing.
		try {
			startJraCmd = dc.getCommand("startjrarecording");
		} catch (com.bea.jvm.NotAvailableException e) {
			try {
				startJraCmd = dc.getCommand("jrarecording");
			} catch (com.bea.jvm.NotAvailableException ee) {
				startJraCmd = null;
			}
		}
		try {
			stopJraCmd = dc.getCommand("stopjrarecording");
		} catch (com.bea.jvm.NotAvailableException e) {
			stopJraCmd = null;
		}

		// Within one map a later put with the same key replaces the earlier handler, so the order
		// of these init calls decides which handler wins.
		initQueries1(m_queries);
		initQueries2(m_queries);
		initQueries3(m_queries);
		initJraQueries(startJraCmd, stopJraCmd, m_queries);
		initMemLeakQueries(memleakCmd, m_queries);

		initCommands1(m_commands);
		initCommands2(m_commands);
		initJraCommands(startJraCmd, stopJraCmd, m_commands);
		initMemLeakCommands(memleakCmd, m_commands);

		initSubscriptionTypes(m_subscriptionTypes);
	}

	/**
	 * Unwraps only an exception whose class is exactly RuntimeException and whose cause is an
	 * Exception; a RuntimeException wrapping IllegalAccessException yields the
	 * IllegalAccessException, while a subclass such as IllegalStateException, or a cause that is
	 * an Error, comes back unchanged.
	 */
	static final Exception unwrap(Exception e) {
		if(e.getClass() == RuntimeException.class && e.getCause() instanceof Exception)
			return (Exception)e.getCause();

		return e;
	}

	/**
	 * Registers OPEN and OPDI, which force-compile the methods encoded in the argument at the last
	 * or first entry of the optimization level list, and SAFF, which sets CPU affinity from a bit
	 * mask.
	 */
	private static void initCommands1(Map commands) {
		commands.put("OPEN", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				List levels = RmpServer.getJVM().getCompilationSystem()
						.getOptimizationLevels();
				// Picks the last list entry; an empty level list makes get(-1) throw before any
				// method is touched.
				OptimizationLevel highestLevel = (OptimizationLevel) levels
						.get(levels.size() - 1);

				MethodIdentifier[] identifiers;
				// A malformed method list is logged and reported as false rather than thrown to
				// the caller.
				try {
					identifiers = ReflectionToolkit
							.decodeArrayFromString(argument);
				} catch (MalformedDescriptorException e) {
					Debug.exception(e);
					return false;
				}

				return setOptimizationLevelForMethods(identifiers,
						highestLevel);
			}
		});

		commands.put("OPDI", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				List levels = RmpServer.getJVM().getCompilationSystem()
						.getOptimizationLevels();
				// Same flow as OPEN, but takes entry 0 of the level list.
				OptimizationLevel lowestLevel = (OptimizationLevel) levels
						.get(0);

				MethodIdentifier[] identifiers;
				try {
					identifiers = ReflectionToolkit
							.decodeArrayFromString(argument);
				} catch (MalformedDescriptorException e) {
					Debug.exception(e);
					return false;
				}

				return setOptimizationLevelForMethods(identifiers,
						lowestLevel);
			}
		});

		commands.put("SAFF", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				// Mask position i selects the CPU at index i of getCPUs; only entries equal to 1
				// select, so mask {1,0,1} picks CPUs 0 and 2 and the value 2 that AFFI uses for
				// unknown selects nothing.
				int[] bitMask = NativeToolkit.decodeStringToBitMask(argument);
				List allCpus = RmpServer.getJVM().getMachine().getCPUs();
				LinkedList activeCpus = new LinkedList();

				for (int i = 0; i < bitMask.length; i++) {
					if (bitMask[i] == 1)
						activeCpus.add(allCpus.get(i));
				}

				// Both ways the JVM can refuse the affinity change map to false instead of an
				// exception.
				try {
					RmpServer.getJVM().suggestProcessAffinity(activeCpus);
					return true;
				} catch (UnsupportedOperationException e) {
					return false;
				} catch (NotAvailableException e) {
					return false;
				}
			}
		});
	}

	private static void initJraCommands(final DiagnosticCommand.Command startJra,
			final DiagnosticCommand.Command stopJra, Map commands) {
		// The argument is split on '#': the recording time comes first and must be an integer,
		// then an optional file name and up to three sampling flags in fixed order; "60#rec.xml"
		// sets recordingtime 60 and filename rec.xml and leaves nativesamples at its TRUE default.
		commands.put("SJRA", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				Map params = new HashMap(5);
				params.put("nativesamples", Boolean.TRUE);
				StringTokenizer tokenizer = new StringTokenizer(argument, "#");

				params.put("recordingtime", new Integer(tokenizer.nextToken()));
				if (tokenizer.hasMoreTokens())
					params.put("filename", tokenizer.nextToken());
				if (tokenizer.hasMoreTokens())
					params.put("methodsampling", !tokenizer.nextToken()
							.equalsIgnoreCase("true"));
				if (tokenizer.hasMoreTokens())
					params.put("gcsampling", !tokenizer.nextToken()
							.equalsIgnoreCase("true"));
				if (tokenizer.hasMoreTokens())
					params.put("nativesamples", !tokenizer.nextToken()
							.equalsIgnoreCase("true"));
				startJra.execute(params);
				return true;
			}
		});

		commands.put("EJRA", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				// The command form only stops the recording; the query form below also returns the
				// recorded data.
				stopJra.execute();
				return true;
			}
		});
	}

	private static void initJraQueries(final DiagnosticCommand.Command startJra,
			final DiagnosticCommand.Command stopJra, Map queries) {
		// Stops the recording, reads the file named by the argument fully into memory one
		// character at a time, deletes the file and returns its text; any failure is logged and
		// yields "".
		queries.put("EJRA", new RmpQuery() {
			public String getResult(String argument) {
				try {
					stopJra.execute();
					String fileName = argument;

					// The empty-name RuntimeException is caught by the generic handler below, so
					// the caller receives "" rather than an exception.
					if ("".equals(fileName)) {
						throw new RuntimeException(
								"Recording filename is empty.");
					}

					File recordingFile = new File(fileName);
					FileReader fileReader = new FileReader(recordingFile);
					BufferedReader reader = new BufferedReader(fileReader);
					StringWriter writer = new StringWriter();

					int ch;
					while ((ch = reader.read()) != -1) {
						writer.write(ch);
					}
					fileReader.close();
					reader.close();
					// Whether deletion works only changes the console message; the file contents
					// are returned in both cases.
					if (recordingFile.delete()) {
						System.out
								.println("[JRockit] Deleted temporary recording file "
										+ fileName);
					} else {
						System.out
								.println("[JRockit] Could not delete temporary recording file "
										+ fileName);
					}
					return writer.toString();
				} catch (java.io.IOException e) {
					Debug.println("Error reading recording file.");
				} catch (Exception e) {
					Debug.println("JRA recording could not be stopped: "
							+ e.toString());
				}
				return "";
			}
		});
	}

	private static void initCommands2(Map commands) {
		// Fetched once during class loading and captured by CTRB, which passes its raw argument
		// straight to the diagnostic command interface.
		final DiagnosticCommand command = RmpServer.getJVM()
				.getDiagnosticCommand();

		commands.put("CTRB", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				command.execute(argument);
				return true;
			}
		});
		commands.put("SGCC", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				// Builds a description-to-strategy map, parses the argument into a wrapper and
				// matches on description alone; an empty argument or an unknown description
				// returns false, and if two strategies share a description the later one in
				// iteration order wins.
				if (argument != null && !"".equals(argument)) {
					HashMap hashMap = new HashMap();
					Collection c = RmpServer.getJVM().getMemorySystem()
							.getGarbageCollector()
							.getGarbageCollectionStrategies();
					Iterator i = c.iterator();
					while (i.hasNext()) {
						GarbageCollectionStrategy strategy = (GarbageCollectionStrategy) i
								.next();
						hashMap.put(strategy.getDescription(), strategy);
					}
					GarbageCollectorStrategyWrapper gccw = new GarbageCollectorStrategyWrapper(
							argument);
					GarbageCollectionStrategy strategy = (GarbageCollectionStrategy) hashMap
							.get(gccw.getDescription());
					if (strategy == null) {
						return false;
					}
					RmpServer.getJVM().getMemorySystem()
							.getGarbageCollector()
							.suggestGarbageCollectionStrategy(strategy);
					return true;
				}
				return false;
			}
		});
		commands.put("MESH", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				// Parses a byte count; non-numeric text such as "abc" or a negative value such as
				// "-5" is rejected with false, while zero passes through to suggestHeapSize.
				long size = -1;
				try {
					size = Long.parseLong(argument);
				} catch (NumberFormatException e) {
					Debug
							.print("Suggest heap size got non parsable argument! arg = "
									+ argument);
					return false;
				}
				if (size < 0l) {
					Debug
							.print("Suggest heap size got negative argument! size = "
									+ size);
					return false;
				}
				Debug.print("Suggesting new heapsize = " + size);
				RmpServer.getJVM().getMemorySystem().suggestHeapSize(size);
				return true;
			}
		});

		commands.put("MESN", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				long size = -1;
				try {
					// Same parsing and range rules as MESH; a JVM without a nursery raises
					// NotAvailableException, which is reported as false.
					size = Long.parseLong(argument);
				} catch (NumberFormatException e) {
					Debug
							.print("Set nursery size got non parsable argument! arg = "
									+ argument);
					return false;
				}
				if (size < 0) {
					Debug
							.print("Set nursery size got negative argument! size = "
									+ size);
					return false;
				}

				try {
					RmpServer.getJVM().getMemorySystem()
							.getGarbageCollector().setNurserySize(size);
					return true;
				} catch (NotAvailableException e) {
					Debug
							.print("Tried to set nursery size when no nursery exists!");
					return false;
				}

			}
		});

		commands.put("EXOO", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				boolean val = false;
				// Boolean.valueOf is true only for "true" in any letter case; every other string,
				// null included, sets false.
				val = Boolean.valueOf(argument).booleanValue();
				RmpServer.getJVM().getMemorySystem()
						.setExitOnOutOfMemory(val);
				Debug.print("Setting exit on oom to " + val);
				return true;
			}
		});

		commands.put("MELH", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				boolean val = false;
				// Same parsing as EXOO, applied to the heap size lock.
				val = Boolean.valueOf(argument).booleanValue();
				RmpServer.getJVM().getMemorySystem().setHeapSizeLocked(val);
				Debug.print("Setting exit on oom to " + val);
				return true;
			}
		});
	}

	private static void initQueries1(Map queries) {
		queries.put("OSYS", new RmpQuery() {
			public String getResult(String argument) {
				// Joins the OS name and version with one space.
				return System.getProperty("os.name") + " "
						+ System.getProperty("os.version");
			}
		});

		queries.put("SYSP", new RmpQuery() {
			public String getResult(String argument) {
				final StringWriter writer = new StringWriter();
				OutputStream ostream = new OutputStream() {
					public void write(int b) throws java.io.IOException {
						writer.write(b);
					}
				};
				// Uses the string-only copy so that store, which needs String keys and values,
				// does not fail on other entry types.
				Properties properties = getSafeSystemProperties();
				try {
					properties.store(ostream,
							"The system properties. (Generated by the "
									+ "JRockit Management Console)");
				} catch (java.io.IOException e) {
					Debug.exception(e);
					return "";
				}
				return writer.getBuffer().toString();
			}
		});

		queries.put("JVER", new RmpQuery() {
			public String getResult(String argument) {
				return System.getProperty("java.vm.version");
			}
		});

		queries.put("#CPU", new RmpQuery() {
			public String getResult(String argument) {
				return Integer.toString(RmpServer.getJVM().getMachine()
						.getCPUs().size());
			}
		});

		queries.put("CPLD", new RmpQuery() {
			public String getResult(String argument) {
				// Averages per-CPU load, scales to percent and truncates to int before formatting:
				// loads 0.25 and 0.5 give 0.375, then 37.5, then 37, returned as "37.0"; an empty
				// CPU list gives NaN, which the int cast turns into "0.0".
				Collection cpus = RmpServer.getJVM().getMachine().getCPUs();
				double averageCpuLoad = 0.0;

				Iterator iter = cpus.iterator();
				while (iter.hasNext()) {
					CPU cpu = (CPU) iter.next();
					averageCpuLoad += cpu.getLoad();
				}
				return Double.toString((int) (averageCpuLoad / cpus.size() * 100.0));
			}
		});

		queries.put("VMCP", new RmpQuery() {
			public String getResult(String argument) {
				// Not truncated, unlike CPLD: a load of 0.375 returns "37.5".
				double jvmLoad = RmpServer.getJVM().getJVMLoad();
				return Double.toString(jvmLoad * 100);
			}
		});

		queries.put("AFFI", new RmpQuery() {
			public String getResult(String argument) {
				// Builds one mask entry per CPU in the same order SAFF reads: 1 if the CPU is in
				// the affinity set, else 0, so affinity to CPUs 0 and 1 of four gives {1,1,0,0};
				// when affinity cannot be read every entry is 2.
				int noOfProcessors = RmpServer.getJVM().getMachine().getCPUs()
						.size();
				int[] bitMask = new int[noOfProcessors];
				try {
					Collection activeCpus = RmpServer.getJVM()
							.getProcessAffinity();
					List allCpus = RmpServer.getJVM().getMachine().getCPUs();
					for (int i = 0; i < allCpus.size(); i++) {
						bitMask[i] = activeCpus.contains(allCpus.get(i)) ? 1
								: 0;
					}
				} catch (UnsupportedOperationException e) {
					for (int i = 0; i < noOfProcessors; i++) {
						bitMask[i] = 2;
					}
				} catch (NotAvailableException e) {
					for (int i = 0; i < noOfProcessors; i++) {
						bitMask[i] = 2;
					}
				}
				return NativeToolkit.encodeBitMaskToString(bitMask);
			}
		});

		queries.put("STIM", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getStartTime());
			}
		});

		queries.put("GCSY", new RmpQuery() {
			public String getResult(String argument) {
				// Returns the same description text that SGCC matches against when switching
				// strategies.
				return RmpServer.getJVM().getMemorySystem().getGarbageCollector()
						.getGarbageCollectionStrategy().getDescription();
			}
		});

		queries.put("THSY", new RmpQuery() {
			public String getResult(String argument) {
				return System.getProperty("java.vm.info");
			}
		});
	}

	private static void initQueries2(Map queries) {
		queries.put("METP", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getMachine()
						.getPhysicalMemory().getTotalMemory());
			}
		});

		queries.put("CRTM", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(System.currentTimeMillis());
			}
		});

		queries.put("MEUP", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getMachine()
						.getPhysicalMemory().getUsedMemory());
			}
		});

		queries.put("MEFP", new RmpQuery() {
			public String getResult(String argument) {

				// Free memory is total minus used, read by two separate calls, so the two values
				// may come from slightly different moments.
				return Long.toString(RmpServer.getJVM().getMachine()
						.getPhysicalMemory().getTotalMemory()
						- RmpServer.getJVM().getMachine().getPhysicalMemory()
								.getUsedMemory());
			}
		});

		queries.put("METH", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getMemorySystem()
						.getTotalHeapSize());
			}
		});

		queries.put("MEUH", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getMemorySystem()
						.getUsedHeapSize());
			}
		});

		queries.put("MEFH", new RmpQuery() {
			public String getResult(String argument) {
				// Free heap is total minus used heap, with the same two-call timing as MEFP.
				return Long.toString(RmpServer.getJVM().getMemorySystem()
						.getTotalHeapSize()
						- RmpServer.getJVM().getMemorySystem()
								.getUsedHeapSize());
			}
		});

		queries.put("METN", new RmpQuery() {
			public String getResult(String argument) {
				// A JVM without a nursery reports "0" instead of failing.
				try {
					return Long.toString(RmpServer.getJVM().getMemorySystem()
							.getGarbageCollector().getNurserySize());
				} catch (NotAvailableException e) {
					return "0";
				}
			}
		});

		queries.put("#GCS", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(RmpServer.getJVM().getMemorySystem()
						.getGarbageCollector()
						.getTotalGarbageCollectionCount());
			}
		});

		queries.put("TH#N", new RmpQuery() {
			public String getResult(String argument) {
				// Non-daemon thread count, derived as total threads minus daemon threads.
				return Integer.toString(RmpServer.getJVM().getThreadSystem()
						.getTotalThreadCount()
						-
						RmpServer.getJVM().getThreadSystem()
								.getDaemonThreadCount());
			}
		});

		queries.put("TH#T", new RmpQuery() {
			public String getResult(String argument) {
				return Integer.toString(RmpServer.getJVM().getThreadSystem()
						.getTotalThreadCount());
			}
		});

		queries.put("CRTM", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(System.currentTimeMillis());
			}
		});

		// EXCO is also in the subscription list, so subscribedAspectExists finds it through either
		// check.
		queries.put("EXCO", new RmpQuery() {
			public String getResult(String argument) {
				return Long.toString(System.currentTimeMillis());
			}
		});
	}

	private static void initQueries3(Map queries) {
		queries.put("VMSD", new RmpQuery() {
			public String getResult(String argument) {
				return RmpServer.getJVM().getThreadSystem().getThreadStackDump();
			}
		});

		queries.put("RRCL", new RmpQuery() {
			// Delegates class encoding for remote reflection to RmpToolkit.
			public String getResult(String className) {
				Debug.println("Remote Reflection: " + className);
				return RmpToolkit.getEncodedClassAsString(className);
			}
		});

		queries.put("EXTH", new RmpQuery() {
			public String getResult(String className) {
				// Uses the first class returned for the name, since several loaders may supply a
				// class of that name, and answers "true" or "false" for whether it extends
				// Throwable; no match or ClassNotFoundException gives "".
				try {
					Collection classes = RmpServer.getJVM().getClassLibrary()
							.getAllClasses(className);
					if (classes.isEmpty())
						return "";
					Class testClass = (Class) classes.iterator().next();
					return ""
							+ Throwable.class.isAssignableFrom(testClass);
				} catch (ClassNotFoundException e) {
					return "";
				}
			}
		});

		queries.put("IEOO", new RmpQuery() {
			public String getResult(String className) {
				return String.valueOf(RmpServer.getJVM().getMemorySystem()
						.isExitOnOutOfMemory());
			}
		});

		queries.put("MILH", new RmpQuery() {
			public String getResult(String className) {
				return String.valueOf(RmpServer.getJVM().getMemorySystem()
						.isHeapSizeLocked());
			}
		});

		queries.put("RUCL", new RmpQuery() {
			public String getResult(String argument) {
				// Answers "BADM" whatever the argument.
				return "BADM";
			}
		});

		queries.put("GGCS", new RmpQuery() {
			public String getResult(String argument) {
				// A null strategy collection gives "BADM"; otherwise each strategy's description
				// and properties are wrapped and exported as one string.
				Collection c = RmpServer.getJVM().getMemorySystem()
						.getGarbageCollector()
						.getGarbageCollectionStrategies();
				ArrayList l = new ArrayList(5);

				if (c == null) {
					return "BADM";
				}

				Iterator i = c.iterator();
				while (i.hasNext()) {
					GarbageCollectionStrategy strategy = (GarbageCollectionStrategy) i
							.next();
					l.add(new GarbageCollectorStrategyWrapper(strategy
							.getDescription(), strategy
							.getStrategyProperties()));
				}

				return GarbageCollectionStrategyToolkit.exportToString(l);

			}
		});
	}

	/**
	 * Codes accepted for subscription even though no query handler is registered under most of
	 * them.
	 */
	private static void initSubscriptionTypes(List subscriptionTypes) {
		subscriptionTypes.add("MPIN");
		subscriptionTypes.add("MPTI");
		subscriptionTypes.add("COMP");
		subscriptionTypes.add("GCCH");
		subscriptionTypes.add("GCCM");
		subscriptionTypes.add("EXCO");
	}

	private RmpQueries() {
	}

	/**
	 * Returns the registry itself rather than a copy, so changes made by callers affect every
	 * later lookup.
	 */
	public static Map getQueries() {
		return m_queries;
	}

	/**
	 * For each identifier, takes the first class of that name, resolves the declared method with
	 * parameter types loaded through that class's own loader, then forces compilation; the first
	 * exception stops the loop and returns false, leaving earlier methods already compiled, and an
	 * empty array returns true.
	 */
	private static boolean setOptimizationLevelForMethods(
			MethodIdentifier[] identifiers, OptimizationLevel level) {
		try {
			for (int i = 0; i < identifiers.length; i++) {
				MethodIdentifier identifier = identifiers[i];
				Class clazz = (Class) RmpServer.getJVM().getClassLibrary()
						.getAllClasses(identifier.getClassName()).iterator().next();
				Method method = clazz.getDeclaredMethod(identifier
						.getMethodName(), identifier.getDescriptor()
						.getParameterTypes(clazz
								.getClassLoader()));
				RmpServer.getJVM().getCompilationSystem().forceCompilation(
						method, level);
			}
			return true;
		} catch (Exception e) {
			Debug.exception(e);
			return false;
		}
	}

	public static String getQueryResult(String aspectName, String argument)
			throws Exception {
		// Has no null check, unlike executeQuery, so aspectName must be a registered query code.
		RmpQuery query = (RmpQuery) getQueries().get(aspectName);
		try {
			// Only NotAvailableException is turned into ""; every other exception from the handler
			// propagates.
			return query.getResult(argument);
		} catch (NotAvailableException e) {
			Print
					.error("Program error: Unimplemented functionality in the Management API: "
							+ e);
			Debug.exception(e);
			return "";
		}

	}

	public static List getSubscriptionTypes() {
		return m_subscriptionTypes;
	}

	public static Boolean executeRmpCommand(RmpPacket inPacket,
			RmpServer rmpServer) throws Exception {
		// Returns null for an unknown code so the caller can tell it apart from a command that ran
		// and returned false.
		RmpCommand command = (RmpCommand) m_commands.get(inPacket.getCommand());

		if (command == null) { // No such command
			return null;
		}

		// Exceptions thrown by the handler propagate to the caller.
		boolean actionOk = command.doCommand(rmpServer, inPacket.getParameters());
		return new Boolean(actionOk);
	}

	public static String executeQuery(RmpPacket inPacket) throws Exception {
		// Returns null both for an unknown code and when the management API throws
		// UnsupportedOperationException or NotAvailableException; other exceptions, such as those
		// rethrown by SMEM, propagate.
		RmpQuery query = (RmpQuery) getQueries().get(inPacket.getCommand());

		if (query != null) {
			// QUERY RESPONSE
			try {
				return query.getResult(inPacket.getParameters());
			} catch (UnsupportedOperationException e) {
				Debug
						.println("*** RmpServer.handleQuery: Something in the Management API was not available ***");
				Debug.exception(e);
				return null;
			} catch (NotAvailableException e) {
				Debug
						.println("*** RmpServer.handleQuery: Something in the Management API was not available ***");
				Debug.exception(e);
				return null;
			}
		}
		return null;
	}

	public static boolean subscribedAspectExists(String aspectName) {
		return getQueries().containsKey(aspectName)
				|| getSubscriptionTypes().contains(aspectName);
	}

	static Properties getSafeSystemProperties() {
		// Works on a clone so that replacing entries below leaves the live system properties
		// unchanged.
		Properties props = (Properties) System.getProperties().clone();

		// Convert properties into strings, to ensure that they can be
		// serialized
		Object[] keys = props.keySet().toArray();
		// Keys are copied to an array first because the loop removes and puts entries; a
		// non-String key such as Integer 5 is removed and reinserted as "5", and every value is
		// replaced by its toString.
		for (int i = 0; i < keys.length; i++) {
			Object val = props.get(keys[i]).toString();
			if (!(keys[i] instanceof String)) {
				props.remove(keys[i]);
				keys[i] = keys[i].toString();
			}
			props.put(keys[i], val);
		}
		return props;
	}

	private static void initMemLeakQueries(
			final DiagnosticCommand.Command memleak, Map queries) {
		queries.put("MPOR", new RmpQuery() {
			public String getResult(String argument) {
				// A missing detector or any failure when asking for the port is reported as port
				// "0".
				if (memleak != null) {
					try {
						return memleak.execute("action=queryport").trim();
					} catch (Exception e) {
						Debug.println("Can't get Memory Leak Port.");
						return "0";
					}
				} else {
					return "0";
				}
			}
		});
		queries.put("MVER", new RmpQuery() {
			public String getResult(String argument) {
				// Answers "{}" when the detector is missing; otherwise exceptions from execute
				// propagate to the caller.
				if (memleak == null) {
					return "{}";
				}

				return memleak.execute("action=queryversions").trim();
			}
		});
		queries.put("SMEM", new RmpQuery() {
			public String getResult(String argument) throws Exception {
				try	{
					if(memleak == null) {
						throw new com.bea.jvm.NotAvailableException("memleak unavailable");
					}

					// Expects "version#port", for example "V#7095"; either token missing gives
					// "Invalid arguments".
					StringTokenizer tokenizer = new StringTokenizer(argument,"#");
					String versionString = null;
					String portString = null;

					if(tokenizer.hasMoreTokens()) {
						versionString = tokenizer.nextToken();
					}
					if(tokenizer.hasMoreTokens()) {
						portString = tokenizer.nextToken();
					}

					if(versionString==null || portString==null) {
						return "Invalid arguments";
					}

					int port;
					try {
						port = Integer.parseInt(portString);
					} catch (NumberFormatException nfe) {
						return "Invalid arguments";
					}
					// The version is spliced into a space-separated key=value string, so
					// whitespace in it would add extra settings; that is why it is refused here.
					if(versionString.length() == 0 || containsWhitespace(versionString)) {
						return "Invalid arguments";
					}

					// Starts the detector with force=true on the requested port, then asks which
					// port it actually reports and returns that.
					memleak.execute("action=start force=true port=" + port + " version=" + versionString);

					return memleak.execute("action=queryport").trim();
				} catch (Exception e) {
					Exception e1 = unwrap(e);
					if(e1 instanceof java.lang.IllegalAccessException) {
						return e1.getClass().toString() + ":" + e1.getMessage();
					} else {
						throw e1;
					}
				}
			}
		});
	}

	private static void initMemLeakCommands(
			final DiagnosticCommand.Command memleak, Map commands) {
		commands.put("EMEM", new RmpCommand() {
			public boolean doCommand(RmpServer server, String argument) {
				// Any failure gives false, including when the detector was never found, since
				// calling execute on null throws inside this try.
				try {
					memleak.execute("action=stop");
				} catch (Exception e) {
					Debug.println("Can't shut down Memory Leak Detector.");
					return false;
				}
				return true;
				}
		});
	}

	/**
	 * Character.isWhitespace also matches tabs, line breaks and other control separators, not just
	 * spaces.
	 */
	private static boolean containsWhitespace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Command handler: returns the success flag sent back to the client and may throw, in which
	 * case executeRmpCommand passes the exception on.
	 */
	public abstract static class RmpCommand {
		public abstract boolean doCommand(RmpServer server, String argument) throws Exception;
	}

	/**
	 * Query handler: returns the reply text; the argument is the packet's parameter string.
	 */
	private abstract static class RmpQuery {
		public abstract String getResult(String argument) throws Exception;
	}
}
