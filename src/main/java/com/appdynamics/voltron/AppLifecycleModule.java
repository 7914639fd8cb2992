package com.appdynamics.voltron;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the {@link PostConstruct} methods of every object its injector injects, right after injection,
 * and records their {@link PreDestroy} methods, which {@link #stop()} runs in reverse order.
 * <p>
 * Type listeners reach child and private injectors too, so an object may be heard by more than one
 * lifecycle module: the first one that hears it runs and records its methods.
 * </p>
 */
public class AppLifecycleModule extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(AppLifecycleModule.class);
    private static final Set<Object> STARTED = Collections.newSetFromMap(new MapMaker().weakKeys().<Object, Boolean>makeMap());

    private final List<Runnable> preDestroyActions = new ArrayList<>();

    @Override
    protected void configure() {
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                final List<Method> postConstructs = findMethods(type.getRawType(), PostConstruct.class);
                final List<Method> preDestroys = findMethods(type.getRawType(), PreDestroy.class);
                if (postConstructs.isEmpty() && preDestroys.isEmpty()) {
                    return;
                }
                encounter.register(new InjectionListener<I>() {
                    @Override
                    public void afterInjection(final I injectee) {
                        if (!STARTED.add(injectee)) {
                            return;
                        }
                        for (Method method : postConstructs) {
                            invoke(method, injectee);
                        }
                        synchronized (preDestroyActions) {
                            for (final Method method : preDestroys) {
                                preDestroyActions.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        invoke(method, injectee);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the recorded {@link PreDestroy} methods, the last recorded first. A failing method is logged
     * and the others still run; each runs once.
     */
    @PreDestroy
    public void stop() {
        List<Runnable> actions;
        synchronized (preDestroyActions) {
            actions = Lists.reverse(new ArrayList<>(preDestroyActions));
            preDestroyActions.clear();
        }
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (RuntimeException e) {
                log.warn("A @PreDestroy method failed", e);
            }
        }
    }

    /**
     * The methods of the class and its superclasses carrying the annotation, superclass first. A method
     * that a subclass overrides is found once.
     */
    private static List<Method> findMethods(Class<?> type, Class<? extends Annotation> annotation) {
        List<Method> methods = new ArrayList<>();
        Set<String> namesSeen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Method> declared = new ArrayList<>();
            for (Method method : c.getDeclaredMethods()) {
                boolean isPrivate = Modifier.isPrivate(method.getModifiers());
                if (!isPrivate && method.getParameterTypes().length == 0 && !namesSeen.add(method.getName())) {
                    continue;
                }
                if (method.isAnnotationPresent(annotation) && !method.isBridge()) {
                    method.setAccessible(true);
                    declared.add(method);
                }
            }
            methods.addAll(0, declared);
        }
        return methods;
    }

    private static void invoke(Method method, Object target) {
        try {
            method.invoke(target);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Lifecycle method " + method + " failed: " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Lifecycle method " + method + " is not accessible", e);
        }
    }
}
