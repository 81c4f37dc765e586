/*
 * Tests write small binary load files into a fresh temporary directory, run BinaryCheck on them
 * through a Recorder, and assert on the exact text that comes back. Files are named a.xex, b.xex
 * and so on, so the sorted order in which check() visits them matches the order of the logged
 * lines. When every file is reported with its listing, batch i belongs to the same file as line i.
 */
package selvovio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of BinaryCheck, called directly with a recording CheckerLogger.
 */
class BinaryCheckTest
{
    /** The $FF $FF marker. */
    static final byte[] FFFF = { (byte) 0xFF, (byte) 0xFF };

    /**
     * JUnit creates a new empty directory for each test, so a check finds only the files that test
     * wrote.
     */
    @TempDir
    Path dir;

    /**
     * Records what a check logs.
     */
    static class Recorder implements CheckerLogger
    {
        /**
         * Holds each addLine call in order; the summary always comes last, after the per-file
         * lines.
         */
        final List<String> lines = new ArrayList<>();
        final List<String[]> batches = new ArrayList<>();
        /**
         * check() calls impulse once per file, including files whose kind is not reported.
         */
        int impulses;

        @Override
        public void addLine( String line )
        {
            lines.add( line );
        }

        @Override
        public void addLines( String[] l )
        {
            batches.add( l );
        }

        @Override
        public void impulse()
        {
            impulses++;
        }
    }

    /**
     * A segment header for start-end followed by its zero data bytes.
     */
    static byte[] seg( int start, int end )
    {
        // The array holds 4 header bytes plus end - start + 1 data bytes, so seg(0x2000, 0x2001)
        // is 6 bytes long. The end must not be below the start, so headers with reversed addresses
        // are written by hand, as in c.xex.
        byte[] b = new byte[ 4 + end - start + 1 ];
        // Each address is stored low byte first, and the byte cast keeps only the low 8 bits:
        // 0x02E0 becomes E0 02.
        b[ 0 ] = (byte) start;
        b[ 1 ] = (byte) ( start >> 8 );
        b[ 2 ] = (byte) end;
        b[ 3 ] = (byte) ( end >> 8 );
        return b;
    }

    /**
     * Writes the parts, one after another, to the file at dir/name.
     */
    static Path write( Path dir, String name, byte[]... parts ) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for ( byte[] p : parts )
            os.write( p );
        Path f = dir.resolve( name );
        // Creating the parent directory lets names such as "sub/e.obj" put files into
        // subdirectories.
        Files.createDirectories( f.getParent() );
        Files.write( f, os.toByteArray() );
        return f;
    }

    /**
     * Checks with the config and returns what was logged.
     */
    static Recorder run( SelvoVioConfig cfg ) throws Exception
    {
        Recorder r = new Recorder();
        new BinaryCheck( cfg, r ).check();
        return r;
    }

    /**
     * A config for the directory, every file reported with its segment list.
     */
    SelvoVioConfig dirConfig( int inputType )
    {
        SelvoVioConfig cfg = new SelvoVioConfig();
        cfg.filespec = dir.toString();
        cfg.inputType = inputType;
        // With this off, every reported file adds a batch, so batch indexes line up with line
        // indexes.
        cfg.listingOnlyForCorrupt = false;
        return cfg;
    }

    @Test
    void corruptFilesKeepTheirReasonAndTheSegmentsReadBeforeTheFault() throws Exception
    {
        // a has no marker. In b, three bytes follow the segment, too few for a 4-byte header. In
        // c, start $3000 exceeds end $2000. In d, the segment claims 2 data bytes but only 1
        // follows. e is only the marker.
        write( dir, "a.xex", new byte[] { 0, 0 }, seg( 0x2000, 0x2001 ) );
        write( dir, "b.xex", FFFF, seg( 0x2000, 0x2001 ), new byte[] { 0, 0x30, 1 } );
        write( dir, "c.xex", FFFF, seg( 0x2000, 0x2001 ), new byte[] { 0, 0x30, 0, 0x20 } );
        write( dir, "d.xex", FFFF, new byte[] { 0, 0x20, 1, 0x20, 0 } );
        write( dir, "e.xex", FFFF );

        Recorder r = run( dirConfig( 1 ) );

        assertEquals( "Corrupt: " + dir.resolve( "a.xex" ) + " (no $FF $FF header)", r.lines.get( 0 ) );
        assertTrue( r.lines.get( 1 ).endsWith( "b.xex (file ends inside a segment header)" ) );
        assertTrue( r.lines.get( 2 ).endsWith( "c.xex (end address $2000 below start address $3000)" ) );
        assertTrue( r.lines.get( 3 ).endsWith( "d.xex (file ends inside the data of segment $2000-$2001)" ) );
        assertTrue( r.lines.get( 4 ).endsWith( "e.xex (no segment)" ) );
        // a.xex fails before any segment is read, so its listing is empty, while b.xex lists the
        // segment read before its fault.
        assertEquals( 0, r.batches.get( 0 ).length );
        assertArrayEquals( new String[] { "    DATA     $2000-$2001     2 bytes" }, r.batches.get( 1 ) );
        assertEquals( "Checked 5 files: 5 corrupt, 0 monolithic, 0 monolithic with INIT, 0 segmented", r.lines.get( 5 ) );
        assertEquals( 5, r.impulses );
    }

    @Test
    void runInitAndDataSegmentsSortTheFile() throws Exception
    {
        // a has a repeated $FF $FF in mid-file, which is skipped once a segment exists, and then
        // DATA and RUN, so it is monolithic. b shows that segment order does not matter. c spans
        // $02E0-$02E3 and counts as both RUN and INIT. d has two INITs and e has two RUNs, so both
        // are segmented. f starts below $02E0, so it counts as DATA.
        write( dir, "a.xex", FFFF, seg( 0x2000, 0x20FF ), FFFF, seg( 0x2E0, 0x2E1 ) );
        write( dir, "b.xex", FFFF, seg( 0x2E2, 0x2E3 ), seg( 0x2000, 0x2000 ), seg( 0x2E0, 0x2E1 ) );
        write( dir, "c.xex", FFFF, seg( 0x2000, 0x2000 ), seg( 0x2E0, 0x2E3 ) );
        write( dir, "d.xex", FFFF, seg( 0x2000, 0x2000 ), seg( 0x2E2, 0x2E3 ), seg( 0x2E2, 0x2E3 ) );
        write( dir, "e.xex", FFFF, seg( 0x2000, 0x2000 ), seg( 0x2E0, 0x2E1 ), seg( 0x2E0, 0x2E1 ) );
        write( dir, "f.xex", FFFF, seg( 0x2DF, 0x2E1 ) );

        Recorder r = run( dirConfig( 1 ) );

        assertTrue( r.lines.get( 0 ).startsWith( "Monolithic: " ) );
        assertArrayEquals( new String[] { "    DATA     $2000-$20FF   256 bytes", "    RUN      $02E0-$02E1     2 bytes" },
            r.batches.get( 0 ) );
        assertTrue( r.lines.get( 1 ).startsWith( "Monolithic with INIT: " ) );
        assertTrue( r.batches.get( 1 )[ 0 ].startsWith( "    INIT     $02E2-$02E3" ) );
        assertTrue( r.lines.get( 2 ).startsWith( "Monolithic with INIT: " ) );
        assertTrue( r.batches.get( 2 )[ 1 ].startsWith( "    RUN+INIT $02E0-$02E3" ) );
        assertTrue( r.lines.get( 3 ).startsWith( "Segmented: " ) );
        assertTrue( r.lines.get( 4 ).startsWith( "Segmented: " ) );
        assertTrue( r.lines.get( 5 ).startsWith( "Monolithic: " ) );
        assertTrue( r.batches.get( 5 )[ 0 ].startsWith( "    DATA     $02DF-$02E1" ) );
    }

    @Test
    void reportBoxesAndListingOptionChooseWhatIsLogged() throws Exception
    {
        // a is one byte and corrupt; b is a single DATA segment; c is DATA plus INIT; d has two
        // DATA segments and is segmented.
        write( dir, "a.xex", new byte[] { 0 } );
        write( dir, "b.xex", FFFF, seg( 0x2000, 0x2000 ) );
        write( dir, "c.xex", FFFF, seg( 0x2000, 0x2000 ), seg( 0x2E2, 0x2E3 ) );
        write( dir, "d.xex", FFFF, seg( 0x2000, 0x2000 ), seg( 0x3000, 0x3000 ) );
        SelvoVioConfig cfg = dirConfig( 1 );
        cfg.listingOnlyForCorrupt = true;
        cfg.reportMonolithic = false;
        cfg.reportSegmented = false;

        Recorder r = run( cfg );

        // Two reported files plus the summary. Only the corrupt file gets a listing, and the
        // summary still counts all four kinds, reported or not.
        assertEquals( 3, r.lines.size() );
        assertTrue( r.lines.get( 0 ).startsWith( "Corrupt: " ) );
        assertTrue( r.lines.get( 1 ).startsWith( "Monolithic with INIT: " ) );
        assertEquals( 1, r.batches.size() );
        assertEquals( "Checked 4 files: 1 corrupt, 1 monolithic, 1 monolithic with INIT, 1 segmented", r.lines.get( 2 ) );

        // reportMonolithic is still false from above, so only d.xex is reported, with both of its
        // DATA lines.
        cfg.reportCorrupt = false;
        cfg.reportMonolithicWithInit = false;
        cfg.reportSegmented = true;
        cfg.listingOnlyForCorrupt = false;
        r = run( cfg );

        assertEquals( 2, r.lines.size() );
        assertTrue( r.lines.get( 0 ).startsWith( "Segmented: " ) );
        assertEquals( 2, r.batches.get( 0 ).length );
    }

    @Test
    void extensionFilterIgnoresCaseAndTreeWalksSubdirectories() throws Exception
    {
        // One 1-byte DATA segment, shared by every file, so each file is monolithic.
        byte[] mono = seg( 0x2000, 0x2000 );
        write( dir, "GAME.XEX", FFFF, mono );
        write( dir, "b.Bin", FFFF, mono );
        write( dir, "c.com", FFFF, mono );
        // d.txt has no checked extension, and checkCOM is turned off below, so c.com is skipped
        // too. At depth 1, sub/e.obj is not reached.
        write( dir, "d.txt", FFFF, mono );
        write( dir, "sub/e.obj", FFFF, mono );
        SelvoVioConfig cfg = dirConfig( 1 );
        cfg.checkCOM = false;

        Recorder r = run( cfg );

        // The expected order relies on GAME.XEX sorting before b.Bin under Path ordering.
        assertEquals( "Monolithic: " + dir.resolve( "GAME.XEX" ), r.lines.get( 0 ) );
        assertEquals( "Monolithic: " + dir.resolve( "b.Bin" ), r.lines.get( 1 ) );
        assertTrue( r.lines.get( 2 ).startsWith( "Checked 2 files" ) );

        // Type 2 walks the whole tree, so sub/e.obj sorts in after the two top-level files.
        cfg.inputType = 2;
        r = run( cfg );

        assertEquals( "Monolithic: " + dir.resolve( "sub/e.obj" ), r.lines.get( 2 ) );
        assertTrue( r.lines.get( 3 ).startsWith( "Checked 3 files" ) );
    }

    @Test
    void badInputOrCopyDirectoryEndsTheRunBeforeAnyFile() throws Exception
    {
        Path file = write( dir, "a.xex", FFFF, seg( 0x2000, 0x2000 ) );
        Path missing = dir.resolve( "missing" );
        // Defaults give inputType 2, so a path to a plain file fails with "Not a directory".
        SelvoVioConfig cfg = new SelvoVioConfig();
        Recorder r = new Recorder();

        cfg.filespec = "";
        assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() );
        cfg.filespec = missing.toString();
        assertTrue( assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() )
            .getMessage().contains( missing.toString() ) );
        cfg.filespec = file.toString();
        assertTrue( assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() )
            .getMessage().contains( file.toString() ) );
        cfg.inputType = 0;
        cfg.filespec = dir.toString();
        assertTrue( assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() )
            .getMessage().contains( dir.toString() ) );
        // The file is valid here, so the run gets past findFiles and fails only on the empty copy
        // directory.
        cfg.filespec = file.toString();
        cfg.copyFiles = true;
        assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() );
        cfg.copyDirectory = missing.toString();
        assertTrue( assertThrows( IllegalArgumentException.class, () -> new BinaryCheck( cfg, r ).check() )
            .getMessage().contains( missing.toString() ) );

        // Every failure happens before the loop over files, so nothing is logged and no impulse is
        // sent.
        assertEquals( 0, r.lines.size() + r.batches.size() + r.impulses );
    }
}
