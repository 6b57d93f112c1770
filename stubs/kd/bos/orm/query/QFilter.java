// Stand-in for the platform class kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

	private final String property;
	private final String compareType;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String compareType, Object value) {
		this.property = property;
		this.compareType = compareType;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new QFilterNest(filter));
		return this;
	}

	public QFilter and(String property, String compareType, Object value) {
		return and(new QFilter(property, compareType, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String[] getProperties() {
		return new String[] {property};
	}

	public List<QFilterNest> getNests(boolean all) {
		return nests;
	}

	/** host: whether this filter and those joined to it hold on the record, reading row for its entry. */
	public boolean test(DynamicObject record, DynamicObject row) {
		boolean holds = values(record, property.split("\\."), 0, row).stream()
				.anyMatch(actual -> matches(actual, compareType, value));
		for (QFilterNest nest : nests) {
			holds = holds && nest.getFilter().test(record, row);
		}
		return holds;
	}

	/** host: the values at a dotted path; through an entry, one a row, or only row's when row is of that entry. */
	public static List<Object> values(Object from, String[] path, int index, DynamicObject row) {
		if (index == path.length || from == null) {
			return Collections.singletonList(from);
		}
		Object value = ((DynamicObject) from).get(path[index]);
		if (!(value instanceof DynamicObjectCollection)) {
			return values(value, path, index + 1, row);
		}
		List<Object> result = new ArrayList<>();
		for (DynamicObject entryRow : (DynamicObjectCollection) value) {
			if (row == null || entryRow == row || !row.getDataEntityType().getName().equals(path[index])) {
				result.addAll(values(entryRow, path, index + 1, row));
			}
		}
		return result;
	}

	/** host: compare types "=" and "in"; a record stands for its pk, true/false for "1"/"0", a number for its value. */
	public static boolean matches(Object actual, String compareType, Object value) {
		if ("in".equals(compareType)) {
			return ((Collection<?>) value).stream().anyMatch(one -> matches(actual, "=", one));
		}
		return Objects.equals(plain(actual), plain(value));
	}

	private static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return plain(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
	}

	public static class QFilterNest {

		private final QFilter filter;

		QFilterNest(QFilter filter) {
			this.filter = filter;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
