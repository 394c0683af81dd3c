package fr.sollafen.blackmagic;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory whose threads are named {prefix}-{n}, n counting from 1.
 */
public class NameableThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public NameableThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, prefix + "-" + count.incrementAndGet());
	}
}
