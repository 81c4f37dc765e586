package selvovio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the form's settings between runs in a properties file in the user's home directory.
 */
public class SelvoVio
{
    /**
     * Name of the settings file inside the directory given by the user.home property.
     */
    static final String PERSISTENCE_FILE = ".selvovio.properties";

    /**
     * The settings file, found anew at each call so a changed user.home is followed.
     */
    private static File persistenceFile()
    {
        // user.home is read on every call, so the tests can redirect it to a temporary directory.
        return new File( System.getProperty( "user.home" ), PERSISTENCE_FILE );
    }

    /**
     * Writes the settings. A failure is printed, not thrown, so closing the window still exits.
     */
    public static void savePersistenceData( SelvoVioConfig cfg )
    {
        Properties p = new Properties();
        p.setProperty( "checkXEX", String.valueOf( cfg.checkXEX ) );
        p.setProperty( "checkCOM", String.valueOf( cfg.checkCOM ) );
        p.setProperty( "checkBIN", String.valueOf( cfg.checkBIN ) );
        p.setProperty( "checkOBJ", String.valueOf( cfg.checkOBJ ) );
        p.setProperty( "reportCorrupt", String.valueOf( cfg.reportCorrupt ) );
        p.setProperty( "reportMonolithic", String.valueOf( cfg.reportMonolithic ) );
        p.setProperty( "reportMonolithicWithInit", String.valueOf( cfg.reportMonolithicWithInit ) );
        p.setProperty( "reportSegmented", String.valueOf( cfg.reportSegmented ) );
        p.setProperty( "filespec", cfg.filespec );
        p.setProperty( "inputType", String.valueOf( cfg.inputType ) );
        p.setProperty( "copyDirectory", cfg.copyDirectory );
        p.setProperty( "copyFiles", String.valueOf( cfg.copyFiles ) );
        p.setProperty( "listingOnlyForCorrupt", String.valueOf( cfg.listingOnlyForCorrupt ) );

        // The file is truncated and rewritten whole. On failure the previous contents may be lost,
        // and the error is only printed.
        try ( OutputStream os = new FileOutputStream( persistenceFile() ) )
        {
            // store() escapes backslashes and other special characters, so Windows paths and names
            // with spaces load back unchanged.
            p.store( os, "DOS 2 Binary File Checker settings" );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the settings back. A missing file, or a missing or unreadable value, gives the
     * default.
     */
    public static SelvoVioConfig loadPersistenceData()
    {
        SelvoVioConfig cfg = new SelvoVioConfig();
        File f = persistenceFile();
        // On a first run there is no file, and the defaults come back silently.
        if ( ! f.isFile() )
            return cfg;

        Properties p = new Properties();
        try ( InputStream is = new FileInputStream( f ) )
        {
            p.load( is );
        }
        catch( IOException | IllegalArgumentException e )
        {
            e.printStackTrace();
            return cfg;
        }

        cfg.checkXEX = getBoolean( p, "checkXEX", cfg.checkXEX );
        cfg.checkCOM = getBoolean( p, "checkCOM", cfg.checkCOM );
        cfg.checkBIN = getBoolean( p, "checkBIN", cfg.checkBIN );
        cfg.checkOBJ = getBoolean( p, "checkOBJ", cfg.checkOBJ );
        cfg.reportCorrupt = getBoolean( p, "reportCorrupt", cfg.reportCorrupt );
        cfg.reportMonolithic = getBoolean( p, "reportMonolithic", cfg.reportMonolithic );
        cfg.reportMonolithicWithInit = getBoolean( p, "reportMonolithicWithInit", cfg.reportMonolithicWithInit );
        cfg.reportSegmented = getBoolean( p, "reportSegmented", cfg.reportSegmented );
        // Strings are taken as stored, including an empty one, which check() later refuses.
        cfg.filespec = p.getProperty( "filespec", cfg.filespec );
        cfg.copyDirectory = p.getProperty( "copyDirectory", cfg.copyDirectory );
        cfg.copyFiles = getBoolean( p, "copyFiles", cfg.copyFiles );
        cfg.listingOnlyForCorrupt = getBoolean( p, "listingOnlyForCorrupt", cfg.listingOnlyForCorrupt );

        try
        {
            // Only a parse failure keeps the default. Any integer is taken as it is.
            cfg.inputType = Integer.parseInt( p.getProperty( "inputType", "" ).trim() );
        }
        catch( NumberFormatException e )
        {
            // Missing or unreadable: the default stays.
        }

        return cfg;
    }

    /**
     * Reads "true" or "false"; anything else gives the default.
     */
    private static boolean getBoolean( Properties p, String key, boolean def )
    {
        // Surrounding spaces and letter case are ignored, so " TRUE" reads as true. "yes", "1" or
        // a missing key gives the default.
        String v = p.getProperty( key, "" ).trim();
        if ( v.equalsIgnoreCase( "true" ) )
            return true;
        if ( v.equalsIgnoreCase( "false" ) )
            return false;
        return def;
    }
}
