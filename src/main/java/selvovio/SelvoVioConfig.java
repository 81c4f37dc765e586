package selvovio;

/**
 * The form's settings, as CheckerFrame's getConfig() fills them and setConfig() reads them. The
 * defaults are the form as initComponents() builds it.
 */
public class SelvoVioConfig
{
    boolean checkXEX = true;
    boolean checkCOM = true;
    boolean checkBIN = true;
    boolean checkOBJ = true;

    boolean reportCorrupt = true;
    boolean reportMonolithic = true;
    boolean reportMonolithicWithInit = true;
    boolean reportSegmented = true;

    /**
     * Empty until the user gives a path; check() refuses an empty filespec.
     */
    String filespec = "";

    /** 0 = single file, 1 = single directory, 2 = directory tree. */
    int inputType = 2;

    String copyDirectory = "";
    /**
     * While false, copyDirectory is never looked at, so it may stay empty.
     */
    boolean copyFiles = false;

    /**
     * When true, only corrupt files get their segment listing in the log.
     */
    boolean listingOnlyForCorrupt = true;
}
