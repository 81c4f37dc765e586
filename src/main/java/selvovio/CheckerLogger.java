package selvovio;

/**
 * Receives the output of a BinaryCheck; CheckerFrame implements it to fill its log area.
 */
public interface CheckerLogger
{
    /**
     * Logs one line.
     */
    void addLine( String line );

    /**
     * Logs a batch of lines that stays together in the log.
     */
    void addLines( String[] lines );

    /**
     * A heartbeat, called once for each file checked.
     */
    void impulse();
}
