/*
 * Stand-in for the SMS sender of the operator's billing service, which is not rebuilt here. No
 * message leaves the phone: every send finishes at once, unpaid (finished, not successful).
 * Only a test's own call may set answerPaid to make it answer paid.
 */
public final class SmsSender {
    // set only by tests
    public static boolean answerPaid = false;

    public boolean success;
    public boolean finished;
    public Thread worker;

    public void send(String target, String content) {
        this.success = answerPaid;
        this.finished = true;
    }
}
