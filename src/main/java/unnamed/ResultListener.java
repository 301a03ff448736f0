package unnamed;

/** Answer to a question alert shown with UiFacade.showAlert: the alert's level and whether it was accepted. */
public interface ResultListener {
    /**
     * ok tells whether the alert was accepted; subCode is the level of the alert that was
     * answered.
     */
    void handleAlert(int subCode, boolean ok);
}
