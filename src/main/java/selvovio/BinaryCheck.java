package selvovio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Checks Atari DOS 2 binary load files as a SelvoVioConfig says: sorts each file into one of
 * four kinds, reports the chosen kinds to a CheckerLogger and copies them out when asked.
 */
public class BinaryCheck
{
    /**
     * The kinds a file is sorted into, with the label used in the log and the name of the
     * subdirectory reported files are copied into.
     */
    enum Kind
    {
        CORRUPT( "Corrupt", "corrupt" ),
        MONOLITHIC( "Monolithic", "monolithic" ),
        MONOLITHIC_INIT( "Monolithic with INIT", "monolithic_init" ),
        SEGMENTED( "Segmented", "segmented" );

        final String label;
        final String directory;

        Kind( String label, String directory )
        {
            this.label = label;
            this.directory = directory;
        }
    }

    /** First byte of RUNAD, the run address written by a RUN segment. */
    private static final int RUNAD = 0x02E0;

    /** First byte of INITAD, the init address written by an INIT segment. */
    private static final int INITAD = 0x02E2;

    private final SelvoVioConfig cfg;
    private final CheckerLogger logger;

    /**
     * Prepares a check of the input that the config names, logging to the given logger.
     */
    public BinaryCheck( SelvoVioConfig cfg, CheckerLogger logger )
    {
        this.cfg = cfg;
        this.logger = logger;
    }

    /**
     * Checks every file of the input, reports and copies them, and logs a summary. A bad input
     * or copy directory ends the run before any file is checked; an I/O error ends it too.
     */
    public void check() throws Exception
    {
        List<Path> files = findFiles();
        Path copyDir = null;
        if ( cfg.copyFiles )
        {
            if ( cfg.copyDirectory.isEmpty() )
                throw new IllegalArgumentException( "No copy directory given" );
            copyDir = new File( cfg.copyDirectory ).toPath();
            if ( ! Files.isDirectory( copyDir ) )
                throw new IllegalArgumentException( "Copy directory is not an existing directory: " + cfg.copyDirectory );
        }

        int[] counts = new int[ Kind.values().length ];
        for ( Path file : files )
        {
            Analysis a = new Analysis( Files.readAllBytes( file ) );
            counts[ a.kind.ordinal() ]++;
            logger.impulse();

            if ( ! isReported( a.kind ) )
                continue;

            logger.addLine( a.kind.label + ": " + file + ( a.reason == null ? "" : " (" + a.reason + ")" ) );
            if ( a.kind == Kind.CORRUPT || ! cfg.listingOnlyForCorrupt )
                logger.addLines( a.segments.toArray( new String[ 0 ] ) );

            if ( copyDir != null )
            {
                Path target = copyDir.resolve( a.kind.directory ).resolve( cfg.inputType == 0
                    ? file.getFileName() : new File( cfg.filespec ).toPath().relativize( file ) );
                Files.createDirectories( target.getParent() );
                Files.copy( file, target, StandardCopyOption.REPLACE_EXISTING );
            }
        }

        logger.addLine( "Checked " + files.size() + " files: "
            + counts[ Kind.CORRUPT.ordinal() ] + " corrupt, "
            + counts[ Kind.MONOLITHIC.ordinal() ] + " monolithic, "
            + counts[ Kind.MONOLITHIC_INIT.ordinal() ] + " monolithic with INIT, "
            + counts[ Kind.SEGMENTED.ordinal() ] + " segmented" );
    }

    /**
     * The files to check, in name order: the single file, or the files with a ticked extension
     * directly in the directory or anywhere in its tree.
     */
    private List<Path> findFiles() throws IOException
    {
        if ( cfg.filespec.isEmpty() )
            throw new IllegalArgumentException( "No File/Directory given" );

        Path input = new File( cfg.filespec ).toPath();
        if ( ! Files.exists( input ) )
            throw new IllegalArgumentException( "File/Directory does not exist: " + cfg.filespec );

        if ( cfg.inputType == 0 )
        {
            if ( Files.isDirectory( input ) )
                throw new IllegalArgumentException( "Not a single file: " + cfg.filespec );
            return List.of( input );
        }

        if ( ! Files.isDirectory( input ) )
            throw new IllegalArgumentException( "Not a directory: " + cfg.filespec );

        try ( Stream<Path> walk = Files.walk( input, cfg.inputType == 2 ? Integer.MAX_VALUE : 1 ) )
        {
            return walk.filter( p -> Files.isRegularFile( p ) && hasCheckedExtension( p ) )
                .sorted()
                .collect( Collectors.toList() );
        }
    }

    /**
     * Whether the file's extension, in any letter case, has its box ticked.
     */
    private boolean hasCheckedExtension( Path p )
    {
        String name = p.getFileName().toString().toLowerCase( Locale.ROOT );
        return ( cfg.checkXEX && name.endsWith( ".xex" ) )
            || ( cfg.checkCOM && name.endsWith( ".com" ) )
            || ( cfg.checkOBJ && name.endsWith( ".obj" ) )
            || ( cfg.checkBIN && name.endsWith( ".bin" ) );
    }

    /**
     * Whether the box of this kind is ticked.
     */
    private boolean isReported( Kind kind )
    {
        switch ( kind )
        {
            case CORRUPT:
                return cfg.reportCorrupt;
            case MONOLITHIC:
                return cfg.reportMonolithic;
            case MONOLITHIC_INIT:
                return cfg.reportMonolithicWithInit;
            default:
                return cfg.reportSegmented;
        }
    }

    /**
     * One file read as a DOS 2 binary load file: its kind, the reason when it is corrupt, and a
     * listing line for each segment read.
     */
    static class Analysis
    {
        Kind kind = Kind.CORRUPT;
        String reason;
        final List<String> segments = new ArrayList<>();

        /**
         * Reads the segments of the file's bytes and sorts the file.
         */
        Analysis( byte[] b )
        {
            reason = read( b );
        }

        /**
         * Reads the segments and sorts a sound file; returns the reason the file is corrupt, or
         * null when it is sound.
         */
        private String read( byte[] b )
        {
            if ( b.length < 2 || ! isHeader( b, 0 ) )
                return "no $FF $FF header";

            int data = 0;
            int run = 0;
            int init = 0;
            int pos = 2;
            while ( pos < b.length )
            {
                if ( ! segments.isEmpty() && pos + 1 < b.length && isHeader( b, pos ) )
                {
                    pos += 2;
                    continue;
                }
                if ( pos + 4 > b.length )
                    return "file ends inside a segment header";

                int start = word( b, pos );
                int end = word( b, pos + 2 );
                if ( end < start )
                    return String.format( "end address $%04X below start address $%04X", end, start );

                int length = end - start + 1;
                if ( pos + 4 + length > b.length )
                    return String.format( "file ends inside the data of segment $%04X-$%04X", start, end );

                String type;
                if ( start >= RUNAD && end <= INITAD + 1 )
                {
                    boolean isRun = start <= RUNAD + 1;
                    boolean isInit = end >= INITAD;
                    run += isRun ? 1 : 0;
                    init += isInit ? 1 : 0;
                    type = isRun ? ( isInit ? "RUN+INIT" : "RUN" ) : "INIT";
                }
                else
                {
                    data++;
                    type = "DATA";
                }
                segments.add( String.format( "    %-8s $%04X-$%04X %5d bytes", type, start, end, length ) );
                pos += 4 + length;
            }

            if ( segments.isEmpty() )
                return "no segment";

            if ( data == 1 && run <= 1 && init == 0 )
                kind = Kind.MONOLITHIC;
            else if ( data == 1 && run <= 1 && init == 1 )
                kind = Kind.MONOLITHIC_INIT;
            else
                kind = Kind.SEGMENTED;
            return null;
        }

        /**
         * Whether the bytes at pos are $FF $FF.
         */
        private static boolean isHeader( byte[] b, int pos )
        {
            return b[ pos ] == (byte) 0xFF && b[ pos + 1 ] == (byte) 0xFF;
        }

        /**
         * The little-endian word at pos.
         */
        private static int word( byte[] b, int pos )
        {
            return ( b[ pos ] & 0xFF ) | ( ( b[ pos + 1 ] & 0xFF ) << 8 );
        }
    }
}
