/*
 * Runs named diagnostic commands through a native call that writes to a file descriptor. execute
 * with an OutputStream obtains a descriptor by substituting a temporary file for any non-file
 * stream. It then flushes afterward so the output reaches the caller's stream. executeDefault
 * passes no descriptor, and command names, descriptions and parameters come straight from native
 * queries.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Collection;

/**
 * DiagnosticCommand implementation.
 *
 */
public class DiagnosticCommandImpl extends DiagnosticCommand
{
    static {
        // Runs when the class initializes, before any of its native methods can be called.
        System.loadLibrary("jmapi");
    }

    private native void execute (String command, FileDescriptor fd);

    /**
     * Wraps a non-file stream in a temporary file whose contents are
     * copied to the stream on flush.
     */
    private FileOutputStream asFileOutputStream (final OutputStream os)
        throws IOException
    {
        if (os instanceof FileOutputStream) {
            return (FileOutputStream) os;
        }

        final File file = File.createTempFile("_diagnostic", ".out");
        // The overriding flush closes the temporary file, copies its whole length to os through a
        // channel, deletes the file and flushes os, so flush belongs only after the native command
        // has finished writing.
        return new FileOutputStream(file) {
            public void flush () throws IOException {
                super.flush();
                close();
                FileInputStream fis = new FileInputStream(file);
                try {
                    fis.getChannel().transferTo(0, file.length(),
                                                Channels.newChannel(os));
                } finally {
                    fis.close();
                    file.delete();
                }
                os.flush();
            }
        };
    }

    public void execute(String command, OutputStream result)
        throws IOException
    {
        FileOutputStream os = asFileOutputStream(result);
        try {
            execute(command, os.getFD());
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; any other Throwable, including checked
            // ones raised from native code, is wrapped.
            throw e;
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
        finally {
            // Flushing in finally means that partial output is still copied to a non-file stream
            // when the command fails.
            os.flush();
        }
    }

    public void executeDefault (String command)
    {
        try {
            execute(command, (FileDescriptor) null);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public native String [] getAvailableCommandNames ();

    public native String getDescription (String command);

    /**
     * @see com.bea.jvm.DiagnosticCommand#getParameters(java.lang.String)
     */
    public Collection getParameters(String command)
    {
        // The native array is wrapped as a fixed-size list.
        return Arrays.asList(getParameters0(command));
    }

    private native DiagnosticCommand.Parameter[] getParameters0 (String command);
}
