/* Stand-in for Stripe's com.stripe.android.CustomerSession (billing service): each customer's cards kept in memory, the customer taken from the ephemeral key the app hands over. */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.Source;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomerSession {

    /** The sources that Stripe.createSource made, by id. */
    static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();
    /**
     * Cards live only in this process's memory and are lost on restart, unlike Stripe, which keeps
     * them attached to the customer on its servers.
     */
    private static final Map<String, List<PaymentMethod>> PAYMENT_METHODS = new HashMap<>();
    private static CustomerSession instance;

    private final List<Runnable> pending = new ArrayList<>();
    private String customerId;

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        keyProvider.createEphemeralKey("2020-03-02", this::onKeyUpdate);
    }

    public static void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        instance = new CustomerSession(keyProvider);
    }

    public static CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call CustomerSession.initCustomerSession first");
        }
        return instance;
    }

    public static void endCustomerSession() {
        instance = null;
    }

    public void getPaymentMethods(PaymentMethod.Type type, PaymentMethodsRetrievalListener listener) {
        // This stub ignores the type and hands back every stored method, while Stripe's own
        // session lists only methods of the requested type.
        whenKeyed(() -> listener.onPaymentMethodsRetrieved(new ArrayList<>(paymentMethods())));
    }

    public void detachPaymentMethod(String paymentMethodId, PaymentMethodRetrievalListener listener) {
        whenKeyed(() -> {
            for (PaymentMethod paymentMethod : paymentMethods()) {
                if (paymentMethodId.equals(paymentMethod.getId())) {
                    paymentMethods().remove(paymentMethod);
                    listener.onPaymentMethodRetrieved(paymentMethod);
                    return;
                }
            }
            listener.onError(404, "No such payment method: " + paymentMethodId, null);
        });
    }

    public void addCustomerSource(String sourceId, String sourceType, SourceRetrievalListener listener) {
        whenKeyed(() -> {
            Source source = SOURCES.get(sourceId);
            if (source == null) {
                listener.onError(404, "No such source: " + sourceId, null);
                return;
            }
            paymentMethods().add(new PaymentMethod(source.getId(), source.getCard()));
            listener.onSourceRetrieved(source);
        });
    }

    private List<PaymentMethod> paymentMethods() {
        return PAYMENT_METHODS.computeIfAbsent(customerId, id -> new ArrayList<>());
    }

    /** Runs the call now, or once the ephemeral key has come. */
    private void whenKeyed(Runnable call) {
        if (customerId == null) {
            pending.add(call);
        } else {
            call.run();
        }
    }

    /** The customer is the key's associated object; a key that is not such JSON stands for its customer itself. */
    private void onKeyUpdate(String key) {
        try {
            customerId = new JSONObject(key).getJSONArray("associated_objects").getJSONObject(0).getString("id");
        } catch (JSONException e) {
            customerId = key;
        }
        List<Runnable> calls = new ArrayList<>(pending);
        pending.clear();
        for (Runnable call : calls) {
            call.run();
        }
    }

    public interface RetrievalListener {
        void onError(int errorCode, String errorMessage, StripeError stripeError);
    }

    public interface PaymentMethodsRetrievalListener extends RetrievalListener {
        void onPaymentMethodsRetrieved(List<PaymentMethod> paymentMethods);
    }

    public interface PaymentMethodRetrievalListener extends RetrievalListener {
        void onPaymentMethodRetrieved(PaymentMethod paymentMethod);
    }

    public interface SourceRetrievalListener extends RetrievalListener {
        void onSourceRetrieved(Source source);
    }
}
