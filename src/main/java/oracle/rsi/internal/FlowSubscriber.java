/*
 * Connects one Flow publisher to an IngestSuite. onSubscribe registers this subscriber with the
 * suite, and each onNext hands the item over and asks the suite how much more to request. When the
 * suite reports zero demand the subscriber stalls until resume() requests again. onComplete
 * cancels the subscription, and onError only logs.
 */
package oracle.rsi.internal;

import java.util.concurrent.Flow;
import java.util.logging.Level;

/**
 * Subscriber that puts the items it receives into its {@link IngestSuite}, asking for more as the
 * buffer allows.
 */
final class FlowSubscriber<T> implements Flow.Subscriber<T> {

	private final static String CLASS_NAME = FlowSubscriber.class.getName();

	private final IngestSuite ingestSuite;
	private Flow.Subscription subscription;
	private boolean isStalled;

	FlowSubscriber(IngestSuite ingestSuite) {
		this.ingestSuite = ingestSuite;
	}

	@Override
	public void onSubscribe(Flow.Subscription subscription) {
		this.subscription = subscription;
		ingestSuite.register(this);
		requestNextDemand();
	}

	@Override
	public void onNext(T item) {
		ingestSuite.putRecord(item);
		requestNextDemand();
	}

	@Override
	public void onError(Throwable throwable) {
		ingestSuite.trace(Level.SEVERE, CLASS_NAME, "onError", null, throwable);
	}

	@Override
	public void onComplete() {
		subscription.cancel();
	}

	/**
	 * Asks for the next demand when stalled.
	 */
	synchronized void resume() {
		if (isStalled) {
			requestNextDemand();
		}
	}

	/**
	 * Synchronized with resume so that isStalled and the request are decided together. Zero demand
	 * sends no request at all, since a Flow request of zero would be answered with onError.
	 */
	private synchronized void requestNextDemand() {
		long demand = ingestSuite.getNextDemand();
		isStalled = (demand == 0);
		if (!isStalled) {
			subscription.request(demand);
		}
	}
}
