/*
 * Copies values between objects by reflection. Every public instance field of the source, from its
 * class up to but not including a stop class, is written to the target field with the same name
 * and type; fields without a match are skipped.
 */
package velox.indicators.sionchart.support;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldCopier {
	/**
	 * Walks up to Object and wraps any exception, such as IllegalAccessException from a matching
	 * final field, in a RuntimeException.
	 */
	public static void copyFields(final Object from, final Object to) {
		try {
			copyFields(from, to, Object.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void copyFields(final Object from, final Object to, final Class stop) throws IllegalAccessException {
		Class fromC = from.getClass();
		Class toC = to.getClass();
		List<Field> fromFields = collectPublicFields(fromC, stop);
		List<Field> toFields = collectPublicFields(toC, stop);

		for (Field fromField : fromFields) {
			Field toField = findMatchingField(fromField, toFields);
			if (toField != null) {
				toField.set(to, fromField.get(from));
			}
		}
	}

	private static List<Field> collectPublicFields(Class clazz, final Class stop) {
		List<Field> fields = new ArrayList<>();
		do {
			for (Field field : clazz.getDeclaredFields()) {
				final int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
					fields.add(field);
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null && clazz != stop);
		return fields;
	}

	/**
	 * A match is removed from the list, so each target field receives at most one value; when a
	 * name is declared at several levels, subclass fields are listed first and pair up first.
	 */
	private static Field findMatchingField(Field fromField, List<Field> fields) {
		Iterator<Field> it = fields.iterator();
		while (it.hasNext()) {
			Field field = it.next();
			if (fromField.getName().equals(field.getName())
					&& fromField.getType().equals(field.getType())
			) {
				it.remove();
				return field;
			}
		}
		return null;
	}
}
