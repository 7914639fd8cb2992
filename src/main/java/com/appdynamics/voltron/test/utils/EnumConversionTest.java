package com.appdynamics.voltron.test.utils;

import org.junit.Assert;
import org.junit.Test;

/**
 * Given two Java {@link Enum} classes, verifies all constants of the first enum
 * can be converted to the second enum at runtime. This should be made a test
 * case if two independent enums must encode the same states, so that when one
 * is changed (the one the rest of code uses), the other one isn't forgotten.
 */
public abstract class EnumConversionTest<FROM extends Enum<FROM>, TO extends Enum<TO>> {

	private final Class<FROM> fromClass;
	private final Class<TO> toClass;

	/**
	 * @param fromClass the enumerated type to convert from.
	 * @param toClass the enumerated type to convert to.
	 */
	public EnumConversionTest(Class<FROM> fromClass, Class<TO> toClass) {
		this.fromClass = fromClass;
		this.toClass = toClass;
	}

	@Test
	public void test_conversion() {
		// Conversion goes one way, by constant name only. TO may have extra constants, but every
		// FROM name must exist in TO.
		for (FROM from : fromClass.getEnumConstants()) {
			try {
				// valueOf throws IllegalArgumentException when TO has no constant with that name.
				Enum.valueOf(toClass, from.name());
			} catch (Exception e) {
				Assert.fail("Could not convert " + from + " to " + toClass + ": " + e.getMessage());
			}
		}
	}
}
