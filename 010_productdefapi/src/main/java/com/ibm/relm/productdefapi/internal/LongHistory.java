package com.ibm.relm.productdefapi.internal;

/**
 * Keeps the most recent values of a statistic, up to a fixed capacity, and reports their
 * average, maximum and last value. Once full, each new value replaces the oldest one. Callers
 * synchronize access themselves.
 */
class LongHistory {

	private final long[] values;
	/**
	 * Index at which the next value is stored.
	 */
	private int next = 0;
	private int size = 0;


	LongHistory(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity must be positive");
		}
		this.values = new long[capacity];
	}


	void add(long value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (size < values.length) {
			size++;
		}
	}


	void clear() {
		next = 0;
		size = 0;
	}


	/**
	 * The average of the kept values, rounded down; 0 when there are none.
	 */
	long getAverage() {
		if (size == 0) {
			return 0;
		}
		long sum = 0;
		for (int i = 0; i < size; i++) {
			sum += values[i];
		}
		return sum / size;
	}


	/**
	 * The largest of the kept values; 0 when there are none.
	 */
	long getMaximum() {
		if (size == 0) {
			return 0;
		}
		long maximum = values[0];
		for (int i = 1; i < size; i++) {
			maximum = Math.max(maximum, values[i]);
		}
		return maximum;
	}


	/**
	 * The value added last; 0 when there is none.
	 */
	long getLastValue() {
		if (size == 0) {
			return 0;
		}
		return values[(next + values.length - 1) % values.length];
	}
}
