package app.gamesdk;

/**
 * Stand-in for the channel SDK's register and payment reports (see ToutiaoSdk): each call is
 * logged.
 */
public class PaymentReporter {

    public static void reportRegister(String method, boolean success) {
        ToutiaoSdk.record("register " + method + " " + success);
    }

    public static void reportPayment(String type, String name, String id, int count, String channel,
                                     String currency, boolean success, int amount) {
        ToutiaoSdk.record("payment " + type + " " + name + " " + id + " " + count + " " + channel + " "
                + currency + " " + success + " " + amount);
    }
}
