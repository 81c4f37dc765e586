/*
 * Tests point the user.home system property at a temporary directory, so saving and loading touch
 * only a settings file there. This works because SelvoVio resolves the file again on each call.
 * One test saves a fully changed config and loads it back. The other checks that a missing file
 * and unreadable values both give the defaults.
 */
package selvovio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving and loading the settings file in the user's home directory.
 */
class SelvoVioTest
{
    @TempDir
    Path home;

    private String savedHome;

    @BeforeEach
    void pointHomeAtTempDir()
    {
        // The property is shared by the whole JVM, so the original is kept and restored after each
        // test.
        savedHome = System.getProperty( "user.home" );
        System.setProperty( "user.home", home.toString() );
    }

    @AfterEach
    void restoreHome()
    {
        System.setProperty( "user.home", savedHome );
    }

    /**
     * A config whose every field differs from the defaults.
     */
    static SelvoVioConfig changedConfig( String filespec )
    {
        // Every field differs from its default, so a field that save or load dropped would come
        // back as the default and fail the comparison.
        SelvoVioConfig cfg = new SelvoVioConfig();
        cfg.checkXEX = false;
        cfg.checkCOM = false;
        cfg.checkBIN = false;
        cfg.checkOBJ = false;
        cfg.reportCorrupt = false;
        cfg.reportMonolithic = false;
        cfg.reportMonolithicWithInit = false;
        cfg.reportSegmented = false;
        cfg.filespec = filespec;
        cfg.inputType = 1;
        cfg.copyDirectory = filespec + "-copy";
        cfg.copyFiles = true;
        cfg.listingOnlyForCorrupt = false;
        return cfg;
    }

    /**
     * Asserts that two configs agree field for field.
     */
    static void assertSameConfig( SelvoVioConfig expected, SelvoVioConfig actual )
    {
        assertEquals( expected.checkXEX, actual.checkXEX );
        assertEquals( expected.checkCOM, actual.checkCOM );
        assertEquals( expected.checkBIN, actual.checkBIN );
        assertEquals( expected.checkOBJ, actual.checkOBJ );
        assertEquals( expected.reportCorrupt, actual.reportCorrupt );
        assertEquals( expected.reportMonolithic, actual.reportMonolithic );
        assertEquals( expected.reportMonolithicWithInit, actual.reportMonolithicWithInit );
        assertEquals( expected.reportSegmented, actual.reportSegmented );
        assertEquals( expected.filespec, actual.filespec );
        assertEquals( expected.inputType, actual.inputType );
        assertEquals( expected.copyDirectory, actual.copyDirectory );
        assertEquals( expected.copyFiles, actual.copyFiles );
        assertEquals( expected.listingOnlyForCorrupt, actual.listingOnlyForCorrupt );
    }

    @Test
    void savedSettingsComeBack()
    {
        // The space in the path checks that filespec survives the properties file unchanged.
        SelvoVioConfig cfg = changedConfig( home.resolve( "games dir" ).toString() );

        SelvoVio.savePersistenceData( cfg );

        assertSameConfig( cfg, SelvoVio.loadPersistenceData() );
    }

    @Test
    void missingFileOrUnreadableValuesGiveTheDefaults() throws Exception
    {
        assertSameConfig( new SelvoVioConfig(), SelvoVio.loadPersistenceData() );

        // "maybe" is neither true nor false, and "two" does not parse as an int, so both keep
        // their defaults.
        Files.writeString( home.resolve( SelvoVio.PERSISTENCE_FILE ), "checkXEX=maybe\ninputType=two\n" );

        assertSameConfig( new SelvoVioConfig(), SelvoVio.loadPersistenceData() );
    }
}
