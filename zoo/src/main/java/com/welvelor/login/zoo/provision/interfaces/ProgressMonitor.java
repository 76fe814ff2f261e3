package com.welvelor.login.zoo.provision.interfaces;

import java.util.function.Consumer;

/**
 * Receives progress updates for a running task.
 *
 */
public interface ProgressMonitor {

	public default void configure(String taskName) {
		// A total of -1 marks a task whose total amount of work is not known up front.
		this.configure(taskName, -1);
	}

	public void configure(String taskName, int total);

	public void update(Progress progress);

	/**
	 * D'oh! Introducing casting boiler plate just to avoid passing the incoming percent.
	 * This means the call is:
	 * <code>
	 * <i>Progress Source</> (...)
	 *    .subscribe(<i>ProgressMonitor</i>.progressUpdater());
	 * </code>
	 * instead of:
	 * <code>
	 * <i>Progress Source</> (...)
	 *    .subscribe(percent -> <i>ProgressMonitor</i>.update(percent));
	 * </code>
	 *
	 * @return A consumer that will route any incoming events to update progress.
	 */
	default Consumer<Integer> progressUpdater() {
		// Each incoming integer is wrapped by Progress.update before reaching update, so sources
		// can emit bare percentages.
		return percent -> update(Progress.update(percent));
	}

	public void complete();

}
