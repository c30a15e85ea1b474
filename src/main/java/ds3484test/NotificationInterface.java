package ds3484test;

/**
 * Receives the errors of a DS3484Connection. DS3484ui implements it, and registers itself with
 * registerForNotifications, to end the program when the module can no longer be reached.
 */
public interface NotificationInterface {

    /**
     * Called once, when a command to the module fails, with the reason.
     */
    void networkError(String error);
}
