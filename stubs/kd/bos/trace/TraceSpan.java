// Stand-in for the platform class kd.bos.trace.TraceSpan.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

	/**
	 * Ends nothing here, unlike a platform span.
	 */
	@Override
	public void close() {
	}
}
