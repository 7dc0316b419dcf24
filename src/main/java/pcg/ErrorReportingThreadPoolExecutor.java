/*
 * Extends ThreadPoolExecutor so that task failures are logged rather than lost. Exceptions thrown
 * directly by a task reach afterExecute as t. Tasks given to submit are wrapped in a Future that
 * swallows the exception, so afterExecute calls get on it to rethrow the exception as
 * ExecutionException and log it. The main method submits a job every second, and about half of
 * those jobs divide by zero.
 */
package pcg;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorReportingThreadPoolExecutor extends ThreadPoolExecutor {

	private static final Logger logger = LoggerFactory
			.getLogger(ErrorReportingThreadPoolExecutor.class);

	public ErrorReportingThreadPoolExecutor(int nThreads, int wait, TimeUnit waitunit) {
		// The fair queue holds at most nThreads waiting tasks; once it is full, CallerRunsPolicy
		// runs the task on the submitting thread, which slows submission.
		super(nThreads, nThreads, wait, waitunit, new ArrayBlockingQueue<Runnable>(nThreads,
				true), new ThreadPoolExecutor.CallerRunsPolicy());

	}

	public ErrorReportingThreadPoolExecutor(int nThreads) { 
		super(nThreads, nThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t != null) {
			logger.debug("an unexpected exception happened inside ThreadPoolExecutor");
			logger.error("Ex", t);
		}
		if (r instanceof Future<?>) {
			try {
				Future<?> f = (Future<?>) r;
				// The task has already finished by this point, so get returns at once.
				f.get();
			} catch (CancellationException ce) {
				logger.error("Ex", ce);
			} catch (ExecutionException ee) {
				logger.error("Ex", ee);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				logger.error("Ex", ex);
			}
		}

	}
	public static void main(String[] args) throws InterruptedException {

		ExecutorService threadPool = new ErrorReportingThreadPoolExecutor(8, 1,
				TimeUnit.MINUTES);

		while (true) {
			threadPool.submit(new Runnable() {
				

				@Override
				public void run() {
					logger.debug("Job is running...");
					if (Math.random() < 0.5) {
						int i = 1 / 0;
					}
					logger.debug("Job finished.");

				}
			});

			Thread.sleep(1000);
		}

	}

}
