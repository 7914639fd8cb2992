/*
 * Tests a set of small helpers. The first is a cache that stores definite true/false answers from
 * a Checker and returns the caller's default when the answer is absent. The others are map helpers
 * that create values or read them with a default, a blank-string check, a builder that turns
 * generic Guice type literals into concrete ones, and a provider that wraps its value in Optional.
 * Each test builds its own objects, so no state is shared between tests.
 */
package com.appdynamics.voltron.utils;

import com.appdynamics.voltron.utils.truefalse.Checker;
import com.appdynamics.voltron.utils.truefalse.DefaultTrueFalseCache;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.TypeLiteral;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SmallUtilsTest {

    @Test
    public void trueFalseCacheKeepsKnownAnswersOnly() {
        // Counts runCheck invocations, so the test can tell a cached answer from a fresh check.
        final AtomicInteger calls = new AtomicInteger();
        Checker<String> checker = new Checker<String>() {
            @Override
            public Optional<Boolean> runCheck(String obj) {
                calls.incrementAndGet();
                return obj.equals("unknown") ? Optional.<Boolean>absent() : Optional.of(obj.equals("yes"));
            }
        };
        DefaultTrueFalseCache<String> cache = new DefaultTrueFalseCache<>();
        assertTrue(cache.check("yes", checker, false));
        assertTrue(cache.check("yes", checker, false));
        assertFalse(cache.check("no", checker, true));
        // "unknown" makes the checker return absent, so the caller's default comes back, and it
        // comes back again with the opposite default on the next line.
        assertTrue(cache.check("unknown", checker, true));
        assertFalse(cache.check("unknown", checker, false));
        // The trace gives four calls. The two "yes" checks cost one call because true is stored,
        // "no" costs one, and each "unknown" check costs one because an absent answer is never
        // cached.
        assertEquals(4, calls.get());
    }

    @Test
    public void mapHelpers() {
        ConcurrentMap<String, Object> map = new ConcurrentHashMap<>();
        // Counts factory calls, to show that the second lookup of "k" creates nothing.
        final AtomicInteger made = new AtomicInteger();
        Function<String, Object> factory = new Function<String, Object>() {
            @Override
            public Object apply(String input) {
                made.incrementAndGet();
                return new Object();
            }
        };
        Object first = ConcurrentMapUtils.getOrPutNew("k", map, factory);
        assertSame(first, ConcurrentMapUtils.getOrPutNew("k", map, factory));
        assertEquals(1, made.get());

        // singletonMap accepts a null value, so this map holds a key that maps to null; the test
        // expects the default for it, just as for a missing key.
        Map<String, String> plain = Collections.singletonMap("k", null);
        assertEquals("d", MapUtils.safeGetFromMap(plain, "k", "d"));
        assertEquals("d", MapUtils.safeGetFromMap(plain, "x", "d"));
        assertEquals("v", MapUtils.safeGetFromMap(Collections.singletonMap("k", "v"), "k", "d"));

        assertTrue(StringUtil.isBlank(null));
        assertTrue(StringUtil.isBlank(""));
        // A single space is not blank here; per these assertions, only null and the empty string
        // are blank.
        assertFalse(StringUtil.isBlank(" "));
    }

    @Test
    public <T> void parameterizedTypesGetTheConcreteClass() {
        ParameterizedTypeUtils utils = new ParameterizedTypeUtils();
        assertEquals(new TypeLiteral<Set<List<String>>>() {
        }, utils.buildConcreteTypeLiteral(new TypeLiteral<Set<List<T>>>() {
        }, String.class));
        // The wildcard bound "? super Number" is replaced by Integer, and the result is wrapped in
        // Set.
        assertEquals(new TypeLiteral<Set<List<Integer>>>() {
        }, utils.buildConcreteSetTypeLiteral(new TypeLiteral<List<? super Number>>() {
        }, Integer.class));
        try {
            // The test expects a Map with a wildcard argument to be refused with
            // UnsupportedOperationException.
            utils.buildConcreteTypeLiteral(new TypeLiteral<Map<String, ?>>() {
            }, String.class);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void optionalProviderIsAlwaysPresent() {
        assertEquals(Optional.of("x"), new OptionalProvider<String>("x") {
        }.get());
    }
}
