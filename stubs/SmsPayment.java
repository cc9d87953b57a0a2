/**
 * Stand-in for the carrier's premium-SMS billing, which can't be had here. Nothing is sent and
 * every send answers unpaid, so a purchase never completes through it.
 */
public class SmsPayment {
    /**
     * Takes as long as a message would to go out, then answers 1 (not paid); 0 would mean paid.
     */
    public byte send(byte code) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        return 1;
    }
}
