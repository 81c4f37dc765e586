/*
 * Drives a real CheckerFrame on the event dispatch thread, with user.home pointed at a fresh
 * temporary directory for each test and restored afterwards. Tests open the frame through
 * openFrame, locate components by type and button text with find, and read state back through
 * onEdt. The last test builds a small tree of binary load files with BinaryCheckTest helpers,
 * clicks Process, waits for the button to be enabled again, then checks the log lines and the
 * copied files.
 */
package selvovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A real CheckerFrame under a display: restoring settings, the log, and the Process button.
 */
class CheckerFrameTest
{
    @TempDir
    Path home;

    private String savedHome;
    private CheckerFrame frame;

    @BeforeEach
    void pointHomeAtTempDir()
    {
        // Kept so closeFrame can put it back; otherwise later tests in the same JVM would still
        // see the temporary path.
        savedHome = System.getProperty( "user.home" );
        System.setProperty( "user.home", home.toString() );
    }

    @AfterEach
    void closeFrame() throws Exception
    {
        System.setProperty( "user.home", savedHome );
        if ( frame != null )
            onEdt( () -> { frame.dispose(); return null; } );
    }

    /**
     * Runs the call on the event dispatch thread and returns its result.
     */
    static <T> T onEdt( Callable<T> call ) throws Exception
    {
        // FutureTask carries the call's result or exception back; get rethrows a failure wrapped
        // in ExecutionException once invokeAndWait has returned.
        FutureTask<T> task = new FutureTask<>( call );
        SwingUtilities.invokeAndWait( task );
        return task.get();
    }

    /**
     * Finds the first component below c of the given type whose text, for a button, is the given
     * text.
     */
    static <T extends Component> T find( Container c, Class<T> type, String text )
    {
        for ( Component child : c.getComponents() )
        {
            // Search is depth first in component order; the cast to AbstractButton happens only
            // when text is non-null, so pass text only for button types.
            if ( type.isInstance( child )
                && ( text == null || text.equals( ( (AbstractButton) child ).getText() ) ) )
                return type.cast( child );
            if ( child instanceof Container )
            {
                T found = find( (Container) child, type, text );
                if ( found != null )
                    return found;
            }
        }
        return null;
    }

    /**
     * Creates the frame on the event dispatch thread, as main() does.
     */
    private void openFrame() throws Exception
    {
        frame = onEdt( () -> new CheckerFrame() );
    }

    @Test
    void newFrameShowsSavedSettings() throws Exception
    {
        SelvoVioConfig cfg = SelvoVioTest.changedConfig( home.toString() );
        SelvoVio.savePersistenceData( cfg );

        openFrame();

        SelvoVioTest.assertSameConfig( cfg, onEdt( () -> frame.getConfig() ) );
    }

    @Test
    void logLinesAreCopiedToTheClipboardAndCleared() throws Exception
    {
        openFrame();
        // With null text the first JTextArea found is taken as the log.
        JTextArea log = find( frame, JTextArea.class, null );
        String sep = System.lineSeparator();

        // These calls come from the test thread, while the text is read on the event dispatch
        // thread.
        frame.addLine( "one" );
        frame.addLines( new String[] { "two", "three" } );
        frame.addLine( "four" );
        String text = onEdt( () -> log.getText() );

        // Every line, the last included, ends with the platform line separator.
        assertEquals( "one" + sep + "two" + sep + "three" + sep + "four" + sep, text );

        onEdt( () -> { find( frame, AbstractButton.class, "Copy log to the clipboard" ).doClick(); return null; } );
        assertEquals( text, Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ) );

        onEdt( () -> { find( frame, AbstractButton.class, "Clear log" ).doClick(); return null; } );
        assertEquals( "", onEdt( () -> log.getText() ) );
    }

    @Test
    void processChecksReportsAndCopiesTheTree() throws Exception
    {
        Path in = home.resolve( "in" );
        Path out = Files.createDirectories( home.resolve( "out" ) );
        byte[] ffff = BinaryCheckTest.FFFF;
        byte[] data = BinaryCheckTest.seg( 0x2000, 0x20FF );
        byte[] run = BinaryCheckTest.seg( 0x2E0, 0x2E1 );
        byte[] init = BinaryCheckTest.seg( 0x2E2, 0x2E3 );
        // Starts with 1, not $FF $FF, so it is corrupt.
        Path corrupt = BinaryCheckTest.write( in, "bad.xex", new byte[] { 1, 2, 3 } );
        // One DATA and one RUN segment: data 1, run 1, init 0, so monolithic.
        Path mono = BinaryCheckTest.write( in, "sub/mono.com", ffff, data, run );
        BinaryCheckTest.write( in, "mono.com", ffff, data );
        // The INIT segment makes init 1, so monolithic with INIT even with a RUN after it.
        Path monoInit = BinaryCheckTest.write( in, "sub/deep/init.obj", ffff, data, init, run );
        // The repeated header is skipped, leaving two DATA segments, so segmented.
        Path segmented = BinaryCheckTest.write( in, "seg.bin", ffff, data, ffff, data );
        // A one-byte file already at the target; the size check at the end shows it was replaced.
        BinaryCheckTest.write( out, "segmented/seg.bin", new byte[] { 9 } );
        // The expected counts rely on the default config reaching sub and sub/deep and ticking all
        // four extensions and kinds.
        SelvoVioConfig cfg = new SelvoVioConfig();
        cfg.filespec = in.toString();
        cfg.copyFiles = true;
        cfg.copyDirectory = out.toString();
        openFrame();
        AbstractButton process = find( frame, AbstractButton.class, "Process" );

        onEdt( () -> { frame.setConfig( cfg ); process.doClick(); return null; } );
        // Process is treated as finished once its button is enabled again, polled every 50 ms for
        // up to 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while ( ! onEdt( () -> process.isEnabled() ) && System.currentTimeMillis() < deadline )
            Thread.sleep( 50 );
        String log = onEdt( () -> find( frame, JTextArea.class, null ).getText() );

        assertTrue( log.contains( "Corrupt: " + corrupt ) );
        assertTrue( log.contains( "Monolithic: " + mono ) );
        assertTrue( log.contains( "Monolithic with INIT: " + monoInit ) );
        assertTrue( log.contains( "Segmented: " + segmented ) );
        // Both mono.com files count as monolithic, giving 2.
        assertTrue( log.contains( "Checked 5 files: 1 corrupt, 2 monolithic, 1 monolithic with INIT, 1 segmented" ) );
        assertTrue( Files.exists( out.resolve( "corrupt/bad.xex" ) ) );
        // The copy keeps the path relative to the input directory under the kind's subdirectory.
        assertEquals( Files.size( mono ), Files.size( out.resolve( "monolithic/sub/mono.com" ) ) );
        assertTrue( Files.exists( out.resolve( "monolithic/mono.com" ) ) );
        assertTrue( Files.exists( out.resolve( "monolithic_init/sub/deep/init.obj" ) ) );
        assertEquals( Files.size( segmented ), Files.size( out.resolve( "segmented/seg.bin" ) ) );
    }
}
