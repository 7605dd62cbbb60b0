/*
 * Stand-in for the original VM's native library "jmapi". It is empty: the natives of the management API are
 * linked to Java stand-in methods by the agent in stubs/java/vmstub, and this library only lets
 * System.loadLibrary("jmapi") succeed.
 */
