/*
 * Wraps the platform CountDownTimer so that callers implement one listener interface instead of
 * subclassing it. start and cancel pass straight through to it.
 */
package com.elletor.ikido.utils;

import android.os.CountDownTimer;

/**
 * Counts down millisInFuture, telling its listener every interval and at the end.
 */
public class CountdownTimer {

	public interface OnTickListener {
		void onTick(long millisUntilFinished);

		void onFinish();
	}

	private final CountDownTimer timer;

	public CountdownTimer(long millisInFuture, long interval, final OnTickListener listener) {
		// Each callback is forwarded unchanged, so the listener gets exactly the remaining
		// milliseconds that CountDownTimer reports.
		timer = new CountDownTimer(millisInFuture, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				listener.onTick(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}
		};
	}

	public void start() {
		timer.start();
	}

	public void cancel() {
		timer.cancel();
	}
}
