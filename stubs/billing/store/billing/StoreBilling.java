package store.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It holds only the call
 * that KanyuIapManager makes and answers unpaid: a product counts as paid only after a test's own
 * markPaid call, in that env.
 */
public final class StoreBilling {
    private static final Set<String> paid=new HashSet<>();
    private StoreBilling(){}

    /** Asks the store to buy productId in env; true only when it is paid. */
    public static synchronized boolean purchase(String env,String productId){ return paid.contains(env+"/"+productId); }

    /** For tests only. */
    public static synchronized void markPaid(String env,String productId){ paid.add(env+"/"+productId); }
}
