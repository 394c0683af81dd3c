package fr.fenvavio.ui.stack.controller;

import java.lang.reflect.InvocationTargetException;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the steps of an animation on the event thread, from the calling thread.
 */
final class Animation {

	private static final Logger _log = LoggerFactory.getLogger(Animation.class);

	static final int STEPS = 25;
	static final long STEP_DELAY = 40;

	private Animation() {
	}

	/** Runs the task on the event thread and waits for it. */
	static void onEdt(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			_log.error("Animation", e.getCause());
		}
	}

	/**
	 * Calls step(1) to step(STEPS), STEP_DELAY ms apart. Called on the event thread, which can't
	 * wait, only the last step runs; an interrupt also jumps to the last step.
	 */
	static void steps(IntConsumer step) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				for (int i = 1; i < STEPS; i++) {
					final int n = i;
					onEdt(() -> step.accept(n));
					Thread.sleep(STEP_DELAY);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		onEdt(() -> step.accept(STEPS));
	}
}
