// Stand-in for the platform class kd.bos.trace.Tracer.
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String type, String name) {
		// Ignores type and name, which the platform uses for the span.
		return new TraceSpan();
	}
}
